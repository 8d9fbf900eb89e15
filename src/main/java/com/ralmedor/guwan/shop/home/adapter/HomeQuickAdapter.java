/*
 * Binds each goods item of the home data to the shop_goods_list layout for a list built on
 * BaseQuickAdapter: Glide loads the item's first photo URL into the img view, and the item's name
 * goes into desc.
 */
package com.ralmedor.guwan.shop.home.adapter;

import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.shop.home.model.HomeInfoModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class HomeQuickAdapter extends BaseQuickAdapter<HomeInfoModel.DataBean.GoodsBean, BaseViewHolder>  {

    public HomeQuickAdapter() {
        super(R.layout.shop_goods_list);
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeInfoModel.DataBean.GoodsBean item) {
        List<String> photo = item.getPhoto();
        // Only the first photo is shown, and an empty photo list makes get(0) throw.
        Glide.with(mContext).load(photo.get(0)).into((ImageView) helper.getView(R.id.img));
        helper.setText(R.id.desc,item.getName());
    }

    public ImageView iv_collect;

    @Nullable
    @Override
    public HomeInfoModel.DataBean.GoodsBean getItem(@IntRange(from = 0) int position) {
        return super.getItem(position);

    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }




}
