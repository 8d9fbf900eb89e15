/*
 * Binds each map in the list to an inflated find_guess_item row: two images are handed to Image,
 * four text fields are filled, and an expert-status badge is picked from a status string. A click
 * goes from the row view through MyOnClickListener, which holds the position and the row's "id"
 * value captured at bind time, to the OnItemClickListener that was set. The handler is attached
 * only while a row is bound, so the listener must be set before binding for rows to respond.
 */
package com.ralmedor.guwan.find;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.tool.Image;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the guess grid. The list is held by reference, and every item value is read as a
 * String under the keys FindMain fills in.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>
{
    /**
     * Read during onBindViewHolder; while it is null, bound rows get no click handler.
     */
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private List<Map<String,Object>> list;

    public interface OnItemClickListener
    {
        /**
         * data carries the row's "id" value, not the whole map.
         */
        public void onItemClick(View view, int position, String data);
    }

    public interface OnItemLongClickListener
    {
        public void onItemLongClick(View v, int position, String data);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener)
    {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Captures position and id when the row is bound, so a click reports those values even if the
     * list changes later.
     */
    private class MyOnClickListener implements View.OnClickListener
    {
        private int position;
        private String data;
        public MyOnClickListener(int position, String data)
        {
            this.position = position;
            this.data = data;
        }

        @Override
        public void onClick(View v)
        {
            onItemClickListener.onItemClick(v, position, data);
        }
    }

    /**
     * Returns true after notifying, so the long press is consumed and no ordinary click follows
     * it.
     */
    private class MyOnLongClickListener implements View.OnLongClickListener
    {
        private int position;
        private String data;
        public MyOnLongClickListener(int position, String data)
        {
            this.position = position;
            this.data = data;
        }

        @Override
        public boolean onLongClick(View v)
        {
            onItemLongClickListener.onItemLongClick(v, position, data);
            return true;
        }
    }

    public MyRecyclerViewAdapter(List<Map<String,Object>> list)
    {
        super();
        this.list = list;
    }

    @Override
    public MyRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself, while passing parent
        // still lets the layout's own params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.find_guess_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyRecyclerViewAdapter.ViewHolder holder, int position)
    {
        // Each image gets a new Image object, and the map value under the key is cast to String
        // and passed as the source.
        new Image().showImageByThread(holder.photo, (String) list.get(position).get("photo"));
        new Image().showImageByThread(holder.headimg, (String) list.get(position).get("headimg"));
        holder.nikename.setText((String) list.get(position).get("nikename"));
        holder.name.setText((String) list.get(position).get("name"));
        holder.created.setText((String) list.get(position).get("created"));
        // The count is shown with a suffix, e.g. "15" becomes "15 人气"; a null value shows as "null
        // 人气".
        holder.hits.setText((String) list.get(position).get("hits") + " 人气");

        // "2", "3" and "4" each pick a badge image and show it. Any other value hides the badge.
        String expertStatusNumber = (String) list.get(position).get("expert_status_number");

        if ("2".equals(expertStatusNumber))
        {
            holder.expertStatus.setImageResource(R.drawable.find_table_really);
            holder.expertStatus.setVisibility(View.VISIBLE);
        }
        else if ("3".equals(expertStatusNumber))
        {
            holder.expertStatus.setImageResource(R.drawable.find_table_false);
            holder.expertStatus.setVisibility(View.VISIBLE);
        }
        else if ("4".equals(expertStatusNumber))
        {
            holder.expertStatus.setImageResource(R.drawable.find_table_doubtful);
            holder.expertStatus.setVisibility(View.VISIBLE);
        }
        else
        {
            // Rows are recycled, so hiding is needed or a view that last showed a badge would keep
            // it; a null status lands here too.
            holder.expertStatus.setVisibility(View.GONE);
        }

        // The id is read at the holder's adapter position, while the listener's position argument
        // is the position passed to this method.
        int pos = holder.getAdapterPosition();
        if (this.onItemClickListener != null)
        {
            holder.itemView.setOnClickListener(new MyOnClickListener(position,(String) list.get(pos).get("id")));
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts the shared list at call time, so items the caller adds show up once the adapter
        // is notified.
        return list.size();
    }

    /**
     * Looks up each child view once when the row is created, so binding only sets values.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView photo;
        ImageView headimg;
        ImageView expertStatus;
        TextView name;
        TextView nikename;
        TextView created;
        TextView hits;

        ViewHolder(View view)
        {
            super(view);

            photo = (ImageView) view.findViewById(R.id.photo);
            headimg = (ImageView) view.findViewById(R.id.headimg);
            expertStatus = (ImageView) view.findViewById(R.id.expert_status);
            nikename = (TextView) view.findViewById(R.id.nikename);
            name = (TextView) view.findViewById(R.id.name);
            created = (TextView) view.findViewById(R.id.created);
            hits = (TextView) view.findViewById(R.id.hits);
        }
    }
}
