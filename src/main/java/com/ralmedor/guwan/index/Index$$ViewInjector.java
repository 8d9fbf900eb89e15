/*
 * Binds the three views Index uses to its fields. inject looks each one up by ID in the source and
 * fails if one is missing. reset nulls the same fields so nothing keeps the old views.
 */
package com.ralmedor.guwan.index;

import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import com.ralmedor.guwan.R;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class Index$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Index target, Object source) {
    target.header = (MaterialHeader) finder.findRequiredView(source, R.id.header, "field 'header'");
    target.recyclerView = (RecyclerView) finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.refreshLayout = (SmartRefreshLayout) finder.findRequiredView(source, R.id.refreshLayout, "field 'refreshLayout'");
  }

  public static void reset(Index target) {
    target.header = null;
    target.recyclerView = null;
    target.refreshLayout = null;
  }
}
