/*
 * Shows picked photos in a RecyclerView with a trailing add tile while room remains, and forwards
 * taps to one listener. The add tile reports the Audit constant instead of its position, so the
 * caller can tell it apart from photo indexes.
 */
package com.ralmedor.guwan.audit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lzy.imagepicker.bean.ImageItem;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.audit.Audit;
import com.ralmedor.guwan.tool.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * The chosen photos, followed by an add tile while fewer than max are chosen. The add tile
 * reports position Audit.IMAGE_ITEM_ADD.
 */
public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final int max;
    private List<ImageItem> images;
    private OnRecyclerViewItemClickListener listener;

    public ImagePickerAdapter(Context context, List<ImageItem> images, int max) {
        this.inflater = LayoutInflater.from(context);
        this.max = max;
        setImages(images);
    }

    public void setImages(List<ImageItem> images) {
        // Copies the list, so later edits to the caller's list are not shown until setImages is
        // called again.
        this.images = new ArrayList<ImageItem>(images);
        notifyDataSetChanged();
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // With max 9, three photos give four items (the last is the add tile), and nine photos
        // give nine items with no add tile.
        return images.size() < max ? images.size() + 1 : images.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position equal to images.size() only exists while fewer than max photos are chosen.
        final boolean add = position == images.size();
        final int reported = add ? Audit.IMAGE_ITEM_ADD : position;
        holder.add.setVisibility(add ? View.VISIBLE : View.GONE);
        if (add) {
            // Holders are reused, so the add tile clears any photo a previous bind left.
            holder.image.setImageDrawable(null);
        } else {
            new Image().showImageByThread(holder.image, images.get(position).path);
        }
        // The listener is looked up at tap time, so one set after binding is still used.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, reported);
                }
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        View add;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.iv_img);
            add = view.findViewById(R.id.tv_add);
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }
}
