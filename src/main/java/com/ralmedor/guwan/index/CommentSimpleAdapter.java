/*
 * Builds rows for a list widget by copying map values into views chosen through two parallel
 * arrays: flag[j] names the map key and ItemIDs[j] names the view that shows it. Each getView call
 * inflates a new row and fills it. When the row's "chat" value is "1", it also makes the row's
 * head image open Chat. If Config.WenWan is empty, it first offers a login dialog instead.
 */
package com.ralmedor.guwan.index;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.chat.Chat;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.user.Login;

import java.util.List;
import java.util.Map;

public class CommentSimpleAdapter extends BaseAdapter
{

    private LayoutInflater mInflater;
    private List<Map<String, Object>> list;
    private int layoutID;
    private String flag[];
    private int ItemIDs[];
    private Context mcontext;

    public CommentSimpleAdapter(Context context, List<Map<String, Object>> data, int layoutID, String flag[], int ItemIDs[])
    {
        this.mInflater = LayoutInflater.from(context);
        this.list = data;
        this.layoutID = layoutID;
        this.flag = flag;
        this.ItemIDs = ItemIDs;
        this.mcontext = context;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int i)
    {
        return 0;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // convertView is not reused, so every call inflates a fresh row; with a null parent, the
        // layout root's params are not applied.
        View v = mInflater.inflate(layoutID, null);

        // ItemIDs needs at least flag.length entries. An empty flag array leaves the row unfilled
        // and with no chat handler.
        for (int j = 0; j < flag.length; j++)
        {
            if (v.findViewById(ItemIDs[j]) instanceof ImageView)
            {
                ImageView iv = (ImageView) v.findViewById(ItemIDs[j]);

                // An Integer value is taken as a drawable resource id, and anything else is cast
                // to String and handed to Image as the source.
                if (list.get(i).get(flag[j]) instanceof Integer)
                {
                    iv.setImageResource((int)list.get(i).get(flag[j]));
                }
                else
                {
                    new Image().showImageByThread(iv, (String) list.get(i).get(flag[j]));
                }
            }
            else if (v.findViewById(ItemIDs[j]) instanceof TextView)
            {
                ((TextView)v.findViewById(ItemIDs[j])).setText((String) list.get(i).get(flag[j]));
            }

            // This block sits inside the key loop, so it runs once per key, and each pass sets the
            // same listener again.
            String chat = (String) list.get(i).get("chat");
            final String to = (String) list.get(i).get("to");
            final String nikename = (String) list.get(i).get("nikename");
            final String name = (String) list.get(i).get("name");

            // The layout must contain R.id.headimg whenever "chat" is "1", because the lookup
            // result is used without a check.
            if ("1".equals(chat))
            {
                v.findViewById(R.id.headimg).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // With Config.WenWan empty, a click only shows a confirm dialog;
                        // confirming opens Login and dismisses the dialog.
                        if ("".equals(Config.WenWan))
                        {
                            new CommomDialog(mcontext, R.style.dialog, "请先登录或注册？", new CommomDialog.OnCloseListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean confirm)
                                {
                                    if (confirm)
                                    {
                                        Intent next = new Intent(mcontext, Login.class);
                                        mcontext.startActivity(next);
                                        dialog.dismiss();
                                    }
                                }
                            }).setTitle("提示").show();
                        }
                        else
                        {
                            // to, nikename and name were captured as finals when the row was
                            // built, so Chat receives that row's values.
                            Intent next = new Intent(mcontext, Chat.class);
                            next.putExtra("to", to);
                            next.putExtra("nikename", nikename);
                            next.putExtra("name", name);

                            mcontext.startActivity(next);
                        }
                    }
                });
            }
        }

        return v;
    }
}
