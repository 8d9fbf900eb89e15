// Stand-in for the SmartRefreshLayout library's MaterialHeader, written for this project.
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Placeholder for the refresh header. SmartRefreshLayout (a SwipeRefreshLayout here) draws its
 * own spinner, so this view stays hidden.
 */
public class MaterialHeader extends View {

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }
}
