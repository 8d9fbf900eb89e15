/*
 * Spaces out RecyclerView items using mSpace as their offsets, with the first item also getting a
 * top offset.
 */
package com.ralmedor.guwan.tool;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

int mSpace;
    public SpacesItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        //每个格子都设左、右和底部的间距
        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace;
        //第一个格子再设顶部间距
        if (parent.getChildAdapterPosition(view) == 0 ) {
            outRect.top = mSpace;
        }

    }
}
