// Stand-in for the NineGridView library's NineGridView, written for this project.
package com.lzy.ninegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lzy.ninegrid.preview.NineGridViewClickAdapter;

import java.util.List;

/**
 * Up to nine square thumbnails: one picture fills the width, more go three to a row. A tap on
 * one hands its index to the adapter, which shows the big image.
 */
public class NineGridView extends ViewGroup {

    private static final int MAX = 9;
    private final int gap;

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(final NineGridViewClickAdapter adapter) {
        removeAllViews();
        List<ImageInfo> infos = adapter.getImageInfo();
        int count = infos == null ? 0 : Math.min(infos.size(), MAX);
        for (int i = 0; i < count; i++) {
            final int index = i;
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.onImageItemClick(index);
                }
            });
            addView(thumb);
            Glide.with(getContext()).load(infos.get(i).getThumbnailUrl()).into(thumb);
        }
        requestLayout();
    }

    private int columns() {
        return getChildCount() == 1 ? 1 : 3;
    }

    private int cellSize(int width) {
        int columns = columns();
        return (width - getPaddingLeft() - getPaddingRight() - gap * (columns - 1)) / columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels
                : MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int height = getPaddingTop() + getPaddingBottom();
        if (count > 0) {
            int cell = cellSize(width);
            int rows = (count + columns() - 1) / columns();
            height += rows * cell + (rows - 1) * gap;
            int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(spec, spec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            int left = getPaddingLeft() + (i % columns()) * (cell + gap);
            int top = getPaddingTop() + (i / columns()) * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
