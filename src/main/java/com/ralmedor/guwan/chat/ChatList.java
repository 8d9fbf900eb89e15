/*
 * Fragment that lists the user's conversations, one row per peer, and opens a conversation when a
 * row is tapped. onActivityCreated stores the list view, onResume reloads only when Config.menu is
 * 1, and refresh either shows a login prompt when Config.WenWan is empty or fetches the
 * conversation summaries and binds them through a new ChatListSimpleAdapter. Each row map carries
 * the peer id under to, which the adapter passes on to Chat. Home.home.load shows a loading
 * indicator while the request runs.
 */
package com.ralmedor.guwan.chat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.FragmentBase;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Empty;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.user.Login;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 留言
 */
public class ChatList extends FragmentBase {

    private ListView listView;
    /**
     * Rows for the adapter; replaced on every resume and again by each successful response.
     */
    private List<Map<String, Object>> list;
    private ChatListSimpleAdapter adapter;
    private ChatList chatList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_main, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null from here on, since onCreateView has already returned the inflated
        // layout.
        listView = (ListView) getView().findViewById(R.id.chat_list);
        chatList = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reset on every resume, but the load only runs when Config.menu is 1.
        list = new ArrayList<Map<String, Object>>();
        if (Config.menu.intValue() == 1)
            refresh();
    }

    public void refresh() {
        // An empty Config.WenWan takes the no-login branch: the list is hidden, the login panel is
        // shown, and its button asks for confirmation before opening Login; the dialog is
        // dismissed only on confirm.
        if ("".equals(Config.WenWan)) {
            getView().findViewById(R.id.re_no_login).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.chat_list).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommomDialog d = new CommomDialog(getActivity(), R.style.dialog, "请先登录或注册？", new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(getContext(), Login.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }
                    });
                    d.setTitle("提示").show();
                }
            });
            return;
        } else {
            getView().findViewById(R.id.re_no_login).setVisibility(View.GONE);
            getView().findViewById(R.id.chat_list).setVisibility(View.VISIBLE);
            // The loading indicator is shown before the request and hidden in both callbacks, so
            // it does not stay on after a failure.
            Home.home.load(View.VISIBLE);
            OkHttpClientManager.getAsyn("/wenwan/chat/main", new OkHttpClientManager.StringCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Home.home.load(View.GONE);
                    e.printStackTrace();
                }

                @Override
                public void onResponse(String response) {
                    try {
                        Home.home.load(View.GONE);
                        JSONObject js = new JSONObject(response);
                        // A code of -1 shows the server's msg and leaves the list as it was.
                        if (js.getInt("code") == -1) {
                            Toast.makeText(getActivity(), js.getString("msg"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray ja = js.getJSONArray("data");
                        // Each response fills a list of its own, so two loads in flight don't add
                        // their rows to the same list.
                        list = new ArrayList<Map<String, Object>>();
                        // With no conversations the empty notice is shown and an adapter over the
                        // empty list is set, which clears rows left from an earlier load.
                        if (ja.length() == 0) {
                            new Empty().init(getActivity()).setText("您还没有私信哦，快去鉴定藏品吧！").home(0).show();
                            getView().findViewById(R.id.re_empty).setVisibility(View.VISIBLE);
                            adapter = new ChatListSimpleAdapter(getActivity(), list, R.layout.chat_list_simple
                                    , new String[]{"headimg", "nikename", "content", "time", "read"}
                                    , new int[]{R.id.headimg, R.id.nikename, R.id.content, R.id.time, R.id.msg_number}
                            );
                            listView.setAdapter(adapter);
                            return;
                        }
                        // Hides the empty notice left by an earlier empty load; the view is
                        // checked for null before it is used.
                        if (getView().findViewById(R.id.re_empty) != null)
                            getView().findViewById(R.id.re_empty).setVisibility(View.GONE);
                        for (int i = 0; i < ja.length(); i++) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject jsonObject = ja.getJSONObject(i);
                            map.put("nikename", jsonObject.getString("nikename"));
                            map.put("headimg", jsonObject.getString("headimg"));
                            map.put("content", jsonObject.getString("content"));
                            map.put("time", jsonObject.getString("time"));
                            // to is not bound to any view; the adapter reads it when the row is
                            // tapped to open Chat.
                            map.put("to", jsonObject.getString("to"));
                            // read is bound to the msg_number badge, which the adapter hides when
                            // the value is "0".
                            map.put("read", jsonObject.getString("read"));
                            list.add(map);
                        }
                        adapter = new ChatListSimpleAdapter(getActivity(), list, R.layout.chat_list_simple
                                , new String[]{"headimg", "nikename", "content", "time", "read"}
                                , new int[]{R.id.headimg, R.id.nikename, R.id.content, R.id.time, R.id.msg_number}
                        );
                        listView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
