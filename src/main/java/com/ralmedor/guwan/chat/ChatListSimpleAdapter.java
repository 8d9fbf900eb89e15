/*
 * Adapter that binds each conversation map to a row by pairing the key flag[i] with the view id
 * ItemIDs[i], and opens Chat for the row's peer when its item_left area is tapped.
 */
package com.ralmedor.guwan.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.tool.Image;

import java.util.List;
import java.util.Map;

/**
 * 列表适配器
 */
public class ChatListSimpleAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Map<String, Object>> list;
    private int layoutID;
    /**
     * Map keys; flag[i] fills the view with id ItemIDs[i], so ItemIDs must hold at least as many
     * ids as flag has keys.
     */
    private String[] flag;
    private int[] ItemIDs;
    private Context mcontext;

    public ChatListSimpleAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.layoutID = layoutID;
        this.flag = flag;
        this.ItemIDs = ItemIDs;
        this.mcontext = context;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is never reused.
        View newView = mInflater.inflate(layoutID, null);
        for (int i = 0; i < flag.length; i++) {
            if (newView.findViewById(ItemIDs[i]) instanceof ImageView) {
                ImageView iv = (ImageView) newView.findViewById(ItemIDs[i]);
                // An Integer value is taken as a drawable resource id; any other value is cast to
                // a string and handed to Image to load.
                if (list.get(position).get(flag[i]) instanceof Integer) {
                    iv.setImageResource((Integer) list.get(position).get(flag[i]));
                } else {
                    new Image().showImageByThread(iv, (String) list.get(position).get(flag[i]));
                }
            } else if (newView.findViewById(ItemIDs[i]) instanceof TextView) {
                TextView tv = (TextView) newView.findViewById(ItemIDs[i]);
                String msg = (String) list.get(position).get(flag[i]);
                tv.setText(msg);
                // The read count doubles as the unread badge: "3" shows the badge with 3, "0"
                // hides it.
                if ("read".equals(flag[i])) {
                    if (!"0".equals(msg))
                        tv.setVisibility(View.VISIBLE);
                    else
                        tv.setVisibility(View.GONE);
                }
            }
            final String to = (String) list.get(position).get("to");
            final String nikename = (String) list.get(position).get("nikename");
            // Only to and nikename are passed, so Chat opens without the goods header.
            newView.findViewById(R.id.item_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mcontext, Chat.class);
                    i.putExtra("to", to);
                    i.putExtra("nikename", nikename);
                    mcontext.startActivity(i);
                }
            });
        }
        return newView;
    }
}
