/*
 * Shows the home feed: a paged list of goods under header rows (an image carousel, an optional
 * shortcut column and a row of eight kind filters), with pull-to-refresh, load-more, collect
 * toggling and app sharing. onCreateView wires the list and sends the first request through
 * IndexPresenter, whose result arrives in next. next replaces the list when page is 1 and appends
 * otherwise, so every listener sets page before it asks for data. The headers are built once, by
 * banner, on the first response. onResume rebuilds the whole view when Config.WenWan no longer
 * matches the value seen at creation.
 */
package com.ralmedor.guwan.index;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.Glide;
import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.FragmentBase;
import com.ralmedor.guwan.index.adapter.IndexQuickAdapter;
import com.ralmedor.guwan.index.model.IndexInfoModel;
import com.ralmedor.guwan.index.presenter.IndexPresenter;
import com.ralmedor.guwan.me.MeAudit;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.user.Login;
import com.ralmedor.guwan.web.Web;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.okhttp.Request;
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Index extends FragmentBase implements IndexInterface {

    @InjectView(R.id.header)
    MaterialHeader header;
    @InjectView(R.id.recyclerView)
    RecyclerView recyclerView;
    @InjectView(R.id.refreshLayout)
    SmartRefreshLayout refreshLayout;

    private Banner banner;
    private List<IndexInfoModel.DataBean.GoodsBean> goods;
    private List<IndexInfoModel.DataBean.SlideBean> slide;
    private IndexQuickAdapter mAdapter;
    /**
     * Copy of the goods shown in the list, in adapter order. Click handlers index it by position,
     * so it must change in step with mAdapter's data.
     */
    private List<IndexInfoModel.DataBean.GoodsBean> addGoods = new ArrayList<IndexInfoModel.DataBean.GoodsBean>();
    /**
     * page is the page to request next, starting at 1. kind is the filter: 0 means no kind, and 1
     * to 8 mean the chosen kind button. The listeners and next read both when deciding what to ask
     * for.
     */
    public int page = 1;
    public int pageSize = 20;
    public int kind = 0;

    private IndexPresenter index;
    // The login the feed was built for.
    private String wenWan;

    /**
     * Returns position - (page-1)*pageSize. For example, page 2, pageSize 20 and position 25 give
     * page_start 20, then 25 - 19 - 1 = 5.
     */
    public int getPageNumber(int position) {
        int page_start = (page - 1) * pageSize;
        return position - (page_start - 1) - 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.index_index, container, false);
        ButterKnife.inject(this, view);

        index = new IndexPresenter(getContext());
        // Taken again on every view creation, so after onResume's rebuild the new value becomes
        // the one compared against.
        wenWan = Config.WenWan;
        index.IndexHttp(this, this.page, this.kind);

        mAdapter = new IndexQuickAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);

        final ImageView btn_top = (ImageView) view.findViewById(R.id.btn_top);
        // This is the manager the list keeps, because it replaces the two set above at the
        // setLayoutManager call below.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(UMSLEnvelopeBuild.mContext, 1);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a single span the lookup works as a layout hook. Laying out any position
                // above 10 shows btn_top, and laying out one at 10 or below hides it.
                int visibility = btn_top.getVisibility();
                if (position > 10) {
                    if (visibility == View.GONE) {
                        btn_top.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (visibility == View.VISIBLE) {
                        btn_top.setVisibility(View.GONE);
                    }
                }
                return 1;//根据item位置返回对应的spanSize数量
            }
        });
        recyclerView.setLayoutManager(mGridLayoutManager);

        btn_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
            }
        });

        final ImageView btn_share = (ImageView) view.findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares a web link card built from the launcher icon, a title and a description.
                // Share progress goes to shareListener.
                final UMImage image = new UMImage(getContext(), R.drawable.ic_launcher);
                UMWeb web = new UMWeb("http://a.app.qq.com/o/simple.jsp?pkgname=com.ralmedor.guwan");
                web.setTitle("古玩专家");
                web.setThumb(image);  //缩略图
                web.setDescription("十年业行积累帮您鉴别真伪，淘宝、检漏、收藏，高枕无忧。");

                new ShareAction(getActivity())
                        .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                        .setCallback(shareListener)
                        .withMedia(web).open();
            }
        });

        //点击事件
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent(getContext(), Detail.class);
                // position indexes addGoods directly, which relies on addGoods holding the
                // adapter's data in the same order.
                intent.putExtra("id", addGoods.get(position).getId());
                startActivity(intent);
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                switch (view.getId()) {
                    case R.id.name_item:
                        Intent intent = new Intent(getContext(), Detail.class);
                        intent.putExtra("id", addGoods.get(position).getId());
                        startActivity(intent);
                        break;
                    case R.id.tv_collect:
                        String id = addGoods.get(position).getId();
                        // collect is read before the request, so the reply flips the state the
                        // user saw: 1 becomes 0, and any other value becomes 1.
                        final Integer collect = addGoods.get(position).getCollect();
                        final Context context = getContext();
                        OkHttpClientManager.getAsyn("/wenwan/collect/main?goods_id=" + id, new OkHttpClientManager.StringCallback() {
                            @Override
                            public void onFailure(Request request, IOException e) {

                            }

                            @Override
                            public void onResponse(String string) {
                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    // A code of -1 shows the server's message and leaves the flag
                                    // unchanged.
                                    if (jsonObject.getInt("code") == -1) {
                                        Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    if (collect == 1) {
                                        Toast.makeText(context, "取消了", Toast.LENGTH_SHORT).show();
                                        // The new flag is written into addGoods and the list is
                                        // redrawn, so the row shows the new state.
                                        addGoods.get(position).setCollect(0);
                                        mAdapter.iv_collect.setSelected(false);
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(context, "收藏了", Toast.LENGTH_SHORT).show();
                                        addGoods.get(position).setCollect(1);
                                        mAdapter.iv_collect.setSelected(true);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    case R.id.tv_comment:
                        Intent intent1 = new Intent(getContext(), Detail.class);
                        intent1.putExtra("id", addGoods.get(position).getId());
                        // Opens the same detail screen as a row tap, but adds the extra from=1.
                        intent1.putExtra("from", 1);
                        startActivity(intent1);
                        break;
                }
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Resetting page to 1 makes next replace the list and call finishRefresh.
                page = 1;
                index.IndexHttp(Index.this, page, kind);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // page is raised before the request, so next sees a value above 1, appends the
                // goods and calls finishLoadMore.
                page++;
                index.IndexHttp(Index.this, page, kind);
            }
        });

        return view;
    }

    /**
     * Anything that is not an IndexInfoModel is ignored. The page field, not the response, decides
     * between replacing and appending.
     */
    @Override
    public void next(Object object) {

        // A response that arrives after the view is gone has nothing left to fill.
        if (object instanceof IndexInfoModel && getView() != null) {

            IndexInfoModel indexInfoModel = (IndexInfoModel) object;
            // slide must be set before banner() below, because banner() reads it.
            slide = indexInfoModel.getData().getSlide();
            goods = indexInfoModel.getData().getGoods();

            // Headers are built only for the first response after banner is cleared. Later
            // responses update only the goods.
            if (banner == null) {
                banner();
            }

            if (page == 1) {
                // addGoods is cleared and refilled together with replaceData, so click positions
                // keep matching the list.
                addGoods.clear();
                addGoods.addAll(goods);
                mAdapter.replaceData(goods);
                refreshLayout.finishRefresh();
            } else {
                mAdapter.addData(goods);
                addGoods.addAll(goods);
                refreshLayout.finishLoadMore();
            }

        }
    }

    /**
     * Builds the list headers in this order: the carousel, the shortcut column when Config.user_id
     * is 1, then the kind row. It runs only while banner is null, so each adapter gets the headers
     * once.
     */
    private void banner() {
        ArrayList<String> image_title = new ArrayList<String>();
        // Titles, images and hrefs all come from slide in the same order, so carousel position i
        // also indexes href.
        if (slide != null) {
            for (int i = 0; i < slide.size(); i++) {
                image_title.add(slide.get(i).getTitle());
            }
        }
        banner = (Banner) LayoutInflater.from(getContext()).inflate(R.layout.listitem_movie_header, recyclerView, false);
        banner.setImageLoader(new GlideImageLoader());
        banner.setDelayTime(3500);
        banner.setBannerTitles(image_title);
        banner.setBannerStyle(5);
        if (slide != null) {

            ArrayList<String> slideList = new ArrayList<String>();
            final ArrayList<String> href = new ArrayList<String>();
            for (IndexInfoModel.DataBean.SlideBean slideListBean : slide) {
                slideList.add(slideListBean.getImage());
                href.add(slideListBean.getHref());
            }
            banner.setImages(slideList);
            banner.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                    // If href has a '?' after its first character, the part before it is loaded as
                    // an activity class and each key=value pair becomes a string extra; pairs
                    // without '=' are skipped. For example, "a.b.C?id=5&x" opens a.b.C with
                    // id="5". Without such a '?', an http prefix opens Web with href, and any
                    // other string is used whole as the class name.
                    try {
                        Intent intent;
                        String hr = href.get(position);
                        Integer idx = hr.indexOf("?");
                        if (idx>0) {
                            intent = new Intent(getContext(), Class.forName(hr.substring(0, idx)));
                            String[] part = hr.substring(idx + 1).split("&");
                            for (int p = 0; p < part.length; p++) {
                                int l = part[p].indexOf('=');
                                if (l != -1) intent.putExtra(part[p].substring(0, l), part[p].substring(l + 1));
                            }
                        } else {
                            if (hr.startsWith("http")) {
                                intent = new Intent(getContext(), Web.class);
                                intent.putExtra("href", hr);
                            } else {
                                intent = new Intent(getContext(), Class.forName(hr));
                            }
                        }
                        // Reached only when the class lookup succeeded. An unknown class name
                        // lands in the catch below, and the tap does nothing.
                        getContext().startActivity(intent);
                    } catch (ClassNotFoundException e) {
                    }
                }
            });
        }
        banner.start();

        // Header views appear above the goods in the order they are added.
        mAdapter.addHeaderView(banner);
        mAdapter.openLoadAnimation();

        if(Config.user_id == 1){
            View column = LayoutInflater.from(getContext()).inflate(R.layout.index_column, recyclerView, false);
            mAdapter.addHeaderView(column);

            column.findViewById(R.id.shop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), Home.class);
                    intent.putExtra("page", 2);
                    getContext().startActivity(intent);
                }
            });

            column.findViewById(R.id.auction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), Web.class);
                    intent.putExtra("href", Config.server + "/wenwan/auction/lis");
                    intent.putExtra("title", "拍卖图录");
                    startActivity(intent);
                }
            });

            column.findViewById(R.id.news).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), Web.class);
                    intent.putExtra("href", Config.server + "/wenwan/news/main");
                    intent.putExtra("title", "行业资讯");
                    startActivity(intent);
                }
            });

            column.findViewById(R.id.cert).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When Config.WenWan is empty, a dialog is shown. Only a confirm opens Login
                    // and dismisses the dialog here.
                    if ("".equals(Config.WenWan)){
                        new CommomDialog(getActivity(), R.style.dialog, "请先登录或注册？", new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    Intent intent = new Intent(getContext(), Login.class);
                                    getContext().startActivity(intent);
                                    dialog.dismiss();
                                }
                            }
                        }).setTitle("提示").show();
                    }  else  {
                        Intent intent = new Intent(getContext(), MeAudit.class);
                        intent.putExtra("type", "3");
                        getContext().startActivity(intent);
                    }
                }
            });
        }

        final View kinds = LayoutInflater.from(getContext()).inflate(R.layout.index_head, recyclerView, false);
        mAdapter.addHeaderView(kinds);
        // kId[k] is the kth kind button and tv[k] is its label, so both arrays must keep the same
        // length and order.
        int [] kId = {
                R.id.re_kind_1,R.id.re_kind_2,R.id.re_kind_3,R.id.re_kind_4,
                R.id.re_kind_5,R.id.re_kind_6,R.id.re_kind_7,R.id.re_kind_8,
        };
        final int [] tv = {
                R.id.tv_kind_1,R.id.tv_kind_2,R.id.tv_kind_3,R.id.tv_kind_4,
                R.id.tv_kind_5,R.id.tv_kind_6,R.id.tv_kind_7,R.id.tv_kind_8,
        };
        for (int k = 0; k < kId.length; k++){
            // kz copies k so that each listener keeps its own index.
            final int kz = k;
            kinds.findViewById(kId[k]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected kind clears the filter, and tapping any other kind
                    // selects it. For example, with kind 3 (button 2 selected), tapping button 2
                    // sets kind 0 and tapping button 4 sets kind 5. Afterwards only the selected
                    // label is highlighted, and none is when kind is 0.
                    if (Index.this.kind-1 == kz ) Index.this.kind = 0;
                    else Index.this.kind = kz+1;
                    for (int i = 0; i < tv.length; i++){
                        TextView textView = (TextView) kinds.findViewById(tv[i]);
                        if (i == kz && Index.this.kind > 0) textView.setTextColor(0xffffc125);
                        else textView.setTextColor(0xff353535);
                    }
                    // page 1 makes next replace the list with the first page for the new kind.
                    Index.this.page = 1;
                    Index.this.goods = null;
                    index.IndexHttp(Index.this, Index.this.page, Index.this.kind);
                    mAdapter.openLoadAnimation();
                }
            });
        }
    }

    /**
     * Loads carousel images with Glide, using the application context so the load is not tied to
     * the lifecycle of the passed context.
     */
    public class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            Glide.with(context.getApplicationContext())
                    .load(path)
                    .into(imageView);
        }
    }

    /**
     * After a login or logout the feed is built anew, with that user's collect flags and column.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The fragment instance survives detach and attach, so banner, page and kind are reset
        // here. The reattach runs onCreateView again, which takes a new snapshot, builds a new
        // adapter and requests page 1. Because banner is null, next then adds the headers to that
        // new adapter.
        if (!wenWan.equals(Config.WenWan)) {
            banner = null;
            page = 1;
            kind = 0;
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected view fields through Index$$ViewInjector.reset.
        ButterKnife.reset(this);
    }

    /**
     * Reports share progress as toasts. A successful share also sends a request, and both its
     * reply and its failure are ignored.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA media) {
            Toast.makeText(getContext(), "分享中...", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA media) {
            Toast.makeText(getContext(), "分享成功", Toast.LENGTH_LONG).show();
            OkHttpClientManager.getAsyn("/wenwan/integral/share?goods_id=1", new OkHttpClientManager.StringCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                }

                @Override
                public void onResponse(String string) {

                }
            });
        }

        @Override
        public void onError(SHARE_MEDIA media, Throwable t) {
            Toast.makeText(getContext(), "失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA media) {
            Toast.makeText(getContext(), "分享取消！", Toast.LENGTH_LONG).show();
        }
    };

}
