/*
 * Binds each goods item of the home list into an index_item row. convert loads the avatar with
 * Glide, fills the user name, title, time and hit count, and sets the collect icon and one
 * expert-status badge. It then fills a horizontal tag list through the inner IdentificationAdapter
 * and builds a nine-grid of photos. The collect icon of the row bound last is kept in iv_collect,
 * which setCollectBg and setCollectBgCancel change before asking every row to rebind.
 */
package com.ralmedor.guwan.index.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.index.model.IndexInfoModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.preview.NineGridViewClickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页列表数据适配器
 **/
public class IndexQuickAdapter extends BaseQuickAdapter<IndexInfoModel.DataBean.GoodsBean, BaseViewHolder> {
    /**
     * Overwritten by every convert call, so it refers to the collect icon of the most recently
     * bound row, not to any chosen row.
     */
    public ImageView iv_collect;

    /**
     * Like iv_collect, this is reassigned on each bind to the tag list of the row being bound.
     */
    private RecyclerView rv_identification_category;
    public IndexQuickAdapter() {
        super(R.layout.index_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, IndexInfoModel.DataBean.GoodsBean item) {
        Glide.with(mContext).load(item.getHeadimg()).into((ImageView) helper.getView(R.id.iv_goods_icon));
        // The two addOnClickListener calls send taps on the collect and comment views to the
        // adapter's item child click listener instead of the row click.
        helper.setText(R.id.tv_goods_user_name, item.getNikename())
                .setText(R.id.tv_identification_name, item.getName())
                .setText(R.id.tv_identification_time, item.getCreated())	//时间
                .setText(R.id.hot_name, item.getHits())		//热度
                .addOnClickListener(R.id.tv_collect)
                .addOnClickListener(R.id.tv_comment);
        iv_collect = (ImageView) helper.getView(R.id.collect_icon);
        // Only a collect value of exactly 1 shows the selected state, and any other value shows
        // unselected, so a recycled row always gets its state set again.
        if (item.getCollect() == 1) {
            iv_collect.setSelected(true);
        } else {
            iv_collect.setSelected(false);
        }
        ImageView status2 = (ImageView) helper.getView(R.id.status_2);
        ImageView status3 = (ImageView) helper.getView(R.id.status_3);
        ImageView status4 = (ImageView) helper.getView(R.id.status_4);
        // getExpert_status() must not be null. Statuses other than "2", "3" or "4" hide all three.
        if (item.getExpert_status().equals("2")) {
            status2.setVisibility(View.VISIBLE);
            status3.setVisibility(View.GONE);
            status4.setVisibility(View.GONE);
        } else if (item.getExpert_status().equals("3")) {
            status3.setVisibility(View.VISIBLE);
            status2.setVisibility(View.GONE);
            status4.setVisibility(View.GONE);
        } else if (item.getExpert_status().equals("4")) {
            status4.setVisibility(View.VISIBLE);
            status3.setVisibility(View.GONE);
            status2.setVisibility(View.GONE);
        } else {
            status2.setVisibility(View.GONE);
            status3.setVisibility(View.GONE);
            status4.setVisibility(View.GONE);
        }

        // Each bind gives the row's nested list a fresh horizontal layout manager and a new
        // IdentificationAdapter, then replaces that adapter's data with the item's tags.
        rv_identification_category = (RecyclerView) helper.getView(R.id.rv_identification_category);
        LinearLayoutManager manager = new LinearLayoutManager(rv_identification_category.getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_identification_category.setLayoutManager(manager);
        IdentificationAdapter identificationAdapter = new IdentificationAdapter();
        rv_identification_category.setAdapter(identificationAdapter);
        identificationAdapter.replaceData(item.getTag());
        //图片
        NineGridView nineGridView = (NineGridView) helper.getView(R.id.nineGrid);
        // A null photo list yields an empty grid. Otherwise each URL becomes one ImageInfo used as
        // both thumbnail and full-size image, so three photos give three cells whose preview opens
        // those same three URLs.
        ArrayList<ImageInfo> imageInfo = new ArrayList<>();
        List<String> imagelist = item.getPhoto();
        if (imagelist != null) {
            for (String photo : imagelist) {
                ImageInfo info = new ImageInfo();
                info.setThumbnailUrl(photo);
                info.setBigImageUrl(photo);
                imageInfo.add(info);
            }
        }
        NineGridViewClickAdapter adapter = new NineGridViewClickAdapter(nineGridView.getContext(), imageInfo);
        nineGridView.setAdapter(adapter);
    }

    /**
     * Marks the icon held in iv_collect as selected, then notifies a full data change. The rebind
     * that follows sets each icon again from its item's collect value.
     */
    public void setCollectBg(int collect,Context context){
        iv_collect.setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Counterpart of setCollectBg: clears the selected state of the icon held in iv_collect, then
     * triggers a full rebind.
     */
    public void setCollectBgCancel(int collect,Context context){
        iv_collect.setSelected(false);
        notifyDataSetChanged();

    }

    /**
     * Shows one tag string per cell, using the index_goods_tag layout.
     */
    public class IdentificationAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public IdentificationAdapter() {
            super(R.layout.index_goods_tag);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            helper.setText(R.id.tv_tag, item);
        }
    }
}
