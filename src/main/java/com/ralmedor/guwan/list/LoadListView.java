/*
 * A ListView with a footer that asks an OnLoadMoreListener for more rows when scrolling stops at
 * the bottom. onScroll records that the last row is visible, and onScrollStateChanged turns that
 * into a loadMore call. The owner then calls loadComplete to hide the footer, or loadFinish to
 * stop further requests.
 */
package com.ralmedor.guwan.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmedor.guwan.R;

/**
 * 带加载更多的ListView
 **/
public class LoadListView extends ListView implements AbsListView.OnScrollListener {

    private LayoutInflater mInflater;
    private View mFooter;
    private boolean isLastRow = false;
    /**
     * Once loadFinish sets this, nothing clears it, so this view makes no more loadMore calls.
     */
    private boolean isLastFinish = false;

    public OnLoadMoreListener moreListener;

    public LoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadListView(Context context) {
        super(context);
        initView();
    }
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.moreListener = loadMoreListener;
    }
    private void initView() {
        mInflater = LayoutInflater.from(getContext());
        // loadFinish later finds the footer's pr_load progress bar and id_loadmore text through
        // this list's findViewById.
        mFooter = mInflater.inflate(R.layout.listview_footer,null);
        addFooterView(mFooter);
        //默认隐藏View
        mFooter.setVisibility(View.GONE);
        setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int listSize = getCount();
        // Needs three things: the bottom flag, an idle scroll state, and more than ten items by
        // getCount. Clearing isLastRow stops the next idle event from loading again. The footer is
        // still shown after loadFinish, then with the finished text.
        if (isLastRow && scrollState == SCROLL_STATE_IDLE && listSize > 10) {
            mFooter.setVisibility(View.VISIBLE);
            isLastRow = false;
            if (moreListener!= null) {
                if (!isLastFinish) {
                    moreListener.loadMore();
                }
            }
        }

    }
    //加载结束，开始刷新页面
    public void loadComplete(){
        isLastRow = false;
        mFooter.setVisibility(View.GONE);
    }

    //数据已全部加载
    public void loadFinish(){
        isLastFinish = true; //不需要再加载更多
        isLastRow = false;
        findViewById(R.id.pr_load).setVisibility(View.GONE); //载入进度条隐藏
        TextView text=(TextView)findViewById(R.id.id_loadmore);
        text.setText("没有更多了"); //结束加载
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Sets the flag only when a non-empty list shows its last item; scrolling back up does not
        // clear it.
        if (firstVisibleItem + visibleItemCount == totalItemCount
                && totalItemCount > 0) {
            isLastRow = true;
        }

    }

    public interface OnLoadMoreListener{
        public void loadMore();
    }
}
