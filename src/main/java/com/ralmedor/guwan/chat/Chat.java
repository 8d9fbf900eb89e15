/*
 * Shows one private-message conversation with the user whose id arrives in the "to" extra, and
 * lets the user send, reload and delete it. onCreate reads the extras, shows an optional goods
 * header and the title, and blocks chatting with oneself. onStart wires the send and delete
 * buttons. onResume and each successful send call refresh, which fetches the conversation and
 * rebuilds the list adapter. The isSend flag is shared between the send button and its callbacks,
 * so only one message is posted at a time, and a reply code of -1 marks an error whose msg is
 * shown as a toast.
 */
package com.ralmedor.guwan.chat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言聊天
 */
public class Chat extends ActivityBase {

    /**
     * Holds this activity so the anonymous listeners and callbacks can pass it as the Context for
     * toasts, dialogs and the adapter.
     */
    protected Chat chat;
    /**
     * Peer user id from the "to" extra; it is posted with each message and appended to the load
     * and delete URLs.
     */
    protected String to;
    private ListView listView;
    /**
     * Peer's display name, shown in the title and in the delete confirmation text.
     */
    private String nikename;
    /**
     * Goods photo and name; when both are given a header is shown, and the name also seeds the
     * input of an empty conversation.
     */
    private String photo;
    private String name;
    private List<Map<String, Object>> list;
    private ChatSimpleAdapter adapter;
    /**
     * True from the moment a send is posted until its response or failure arrives; taps in between
     * only show the in-progress toast.
     */
    private boolean isSend = false;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the window from resizing when the keyboard opens, and pans the focused
        // input into view instead.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.chat_chat);
        chat = this;
        loading = (ProgressBar) findViewById(R.id.loading);

        Intent i = this.getIntent();
        nikename = i.getStringExtra("nikename");
        photo = i.getStringExtra("photo");
        name = i.getStringExtra("name");
        // The header appears only for a non-null, non-empty photo and a name other than the empty
        // string; rows opened from the chat list pass neither extra, so they skip it.
        if (!"".equals(photo) && photo != null && !"".equals(name)) {
            findViewById(R.id.chat_goods).setVisibility(View.VISIBLE);
            TextView tv_name = (TextView) findViewById(R.id.chat_name);
            tv_name.setText(name);
            ImageView iv_image = (ImageView) findViewById(R.id.chat_photo);
            new Image().showImageByThread(iv_image, photo);
            FrameLayout fr = (FrameLayout) findViewById(R.id.chat_data);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fr.getLayoutParams();
            // setMargins takes pixels: the 250-pixel top margin pushes the message area below the
            // goods header.
            params.setMargins(0, 250, 0, 0);
            fr.requestLayout();
        }
        listView = (ListView) findViewById(R.id.chat_list);
        to = i.getStringExtra("to");
        // The ids are compared as text, so Config.user_id is turned into a string first; a match
        // shows a dialog whose button dismisses it and finishes the activity.
        if (to.equals(Config.user_id + "")) {
            CommomDialog dialog = new CommomDialog(chat, R.style.dialog, "自己不能给自己发私信？", new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setTitle("提示").show();
        }
        new Title().init(this).name(nikename);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listeners are set again on every onStart; a view holds a single click listener, so
        // the new one replaces the old one.
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText et = ((EditText) findViewById(R.id.et_content));
                final String content = et.getText().toString();
                // Checked before the content so that a tap during a pending send only shows the
                // in-progress toast.
                if (isSend) {
                    Toast.makeText(chat, "发送中...", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the exact empty string is refused; whitespace-only text is still posted.
                if ("".equals(content)) {
                    Toast.makeText(chat, "发送内容不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                loading.setVisibility(View.VISIBLE);
                isSend = true;
                // content and to go as form params; the lock and spinner set just above are
                // released in both callbacks, so a failed post can be retried.
                OkHttpClientManager.postAsyn("/wenwan/chat/send", new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        isSend = false;
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            loading.setVisibility(View.GONE);
                            isSend = false;
                            JSONObject js = new JSONObject(response);
                            // A code of -1 means the server refused the message; its msg is shown
                            // and the input keeps the text so it can be sent again.
                            if (js.getInt("code") == -1) {
                                Toast.makeText(chat, js.getString("msg"), Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(chat, "发送成功", Toast.LENGTH_LONG).show();
                            // Clearing the input and reloading only on success brings the sent
                            // message into the list.
                            et.setText("");
                            refresh();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("content", content), new OkHttpClientManager.Param("to", to));
            }
        });
        // The delete icon is made visible here and asks for confirmation before removing the whole
        // conversation with this peer.
        ImageView iv_delete = (ImageView) findViewById(R.id.delete);
        iv_delete.setVisibility(View.VISIBLE);
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommomDialog dialog = new CommomDialog(chat, R.style.dialog, "确定删除与“" + nikename + "”的聊天记录？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            // The activity finishes right after the delete request is queued. It
                            // does not wait for the result, whose toast shows when the response
                            // or the failure arrives.
                            OkHttpClientManager.getAsyn("/wenwan/chat/delete?to=" + to, new OkHttpClientManager.StringCallback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                    Toast.makeText(chat, "网络未连接！", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject js = new JSONObject(response);
                                        if (js.getInt("code") == -1) {
                                            Toast.makeText(chat, js.getString("msg"), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // On success the server's data string is used as the toast
                                        // text.
                                        Toast.makeText(chat, js.getString("data"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            dialog.dismiss();
                            finish();
                        }
                    }
                });
                dialog.setTitle("提示").show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume shows messages that arrived while the screen was hidden.
        refresh();
    }

    /**
     * Loads the conversation with the peer and replaces the adapter. An empty data array with a
     * goods name prefills the input with a quote block: name Vase gives 「 Vase 」, a dashed line
     * and a blank line, with the cursor placed after it; without a name nothing changes.
     */
    public void refresh() {
        OkHttpClientManager.getAsyn("/wenwan/chat/chat?to=" + to, new OkHttpClientManager.StringCallback() {
            // A failed load leaves the current list as it is.
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {

            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject js = new JSONObject(response);
                    if (js.getInt("code") == -1) {
                        Toast.makeText(chat, js.getString("msg"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    JSONArray jsonArray = js.getJSONArray("data");
                    if (jsonArray.length() == 0) {
                        if (name == null || "".equals(name)) {
                            return;
                        }
                        EditText et = ((EditText) findViewById(R.id.et_content));
                        String msg = "「 " + name + " 」\n- - - - - - - - - - - - - - -\n\n";
                        et.setText(msg);
                        et.setSelection(msg.length());
                        return;
                    }
                    // A fresh list on each load keeps rows from an earlier load out of the new
                    // adapter.
                    list = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jol = jsonArray.getJSONObject(i);
                        // Rows of type 1 are skipped and never shown.
                        if (jol.getInt("type") == 1) {
                            continue;
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("content", jol.getString("content"));
                        // right is stored as an Integer because ChatSimpleAdapter casts it and
                        // uses it as the row's view type.
                        map.put("right", jol.getInt("right"));
                        map.put("headimg", jol.getString("headimg"));
                        map.put("time", jol.getString("time"));
                        list.add(map);
                    }
                    adapter = new ChatSimpleAdapter(list, chat);
                    listView.setAdapter(adapter);
                    // Selecting the last position scrolls the list to the newest message.
                    listView.setSelection(adapter.getCount() - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
