/*
 * Adapter for the messages of one conversation: each map's right value picks the left or right
 * bubble layout, and the row shows the message text, the sender's head image and an optional time
 * line.
 */
package com.ralmedor.guwan.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.tool.RoundImageView;

import java.util.List;
import java.util.Map;

public class ChatSimpleAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private LayoutInflater mInflater;

    public ChatSimpleAdapter(List<Map<String, Object>> list, Context context) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
    }

    //设置view的种类
    @Override
    public int getViewTypeCount() {
        // Two types match the two bubble layouts, so getItemViewType must return 0 or 1.
        return 2;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    //如果在xml中还要添加布局，在这里设置add的类型
    @Override
    public int getItemViewType(int position) {
        // A right of 0 takes the left layout and any other value the right one, but only 1 stays
        // within the declared type count.
        return (Integer) list.get(position).get("right");
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        // ListView hands back only a recycled view of the same type, so it already has the right
        // layout and only its contents are reset below.
        if (view == null) {
            if (type == 0) {
                view = mInflater.inflate(R.layout.chat_content_left, null);
            } else {
                view = mInflater.inflate(R.layout.chat_content_right, null);
            }
        }
        String content = (String) list.get(i).get("content");
        String headimg = (String) list.get(i).get("headimg");
        String time = (String) list.get(i).get("time");

        RelativeLayout time_layout = (RelativeLayout) view.findViewById(R.id.time);
        TextView time_text = (TextView) view.findViewById(R.id.time_text);
        // An empty time hides the whole time row, and its text is cleared so a recycled row shows
        // no old time.
        if ("".equals(time)) {
            time_layout.setVisibility(View.GONE);
            time_text.setText("");
        } else {
            time_layout.setVisibility(View.VISIBLE);
            time_text.setText(time);
        }
        RoundImageView riv = (RoundImageView) view.findViewById(R.id.headimg);
        new Image().showImageByThread(riv, headimg);

        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_content.setText(content);

        return view;
    }
}
