/*
 * Shows a paged list of comments fetched from /wenwan/comment/my, using the same list layout as
 * the collect screen. onStart resets the shared list and page to 1, then calls refresh. Each
 * load-more callback waits 200 ms, increments page and calls refresh again. Every request shows
 * the progress bar and hides it in both callbacks. A reply appends its rows to the one list the
 * adapter wraps, creating the adapter on page 1 and notifying it afterwards. An empty first page
 * shows the Empty placeholder; an empty later page calls loadFinish so no further pages are asked
 * for.
 */
package com.ralmedor.guwan.find;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.list.LoadListView;
import com.ralmedor.guwan.tool.Empty;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends ActivityBase implements LoadListView.OnLoadMoreListener{

	private Comment comment;
	private LoadListView listView;
	protected CommentSimpleAdapter adapter;
	/**
	 * Page to request next: 1 after onCreate and every onStart, and advanced only in loadMore.
	 */
	public int page;
	private List<Map<String, Object>> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list and loading ids used below come from this shared layout.
		setContentView(R.layout.find_collect_main);
		listView = (LoadListView) findViewById(R.id.collect_list);
		comment = this;
        page = 1;        
		listView.setLoadMoreListener(this);
		new Title().init(this).name("我的评论");
	}
	
	@Override
    public void loadMore() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // loadComplete follows refresh at once, before the asynchronous reply for the new
                // page has arrived.
                page++;
                refresh();
                listView.loadComplete();
            }
        }, 200);
    }
    
    @Override
	protected void onStart() {
		super.onStart();
        // A fresh list on each start drops rows from earlier visits. Page 1 then wraps it in a new
        // adapter, so stale rows never show.
        list = new ArrayList<Map<String, Object>>();  
        page = 1;
		refresh();
	}
    
    protected void refresh(){

        final ProgressBar loading=(ProgressBar)this.findViewById(R.id.loading);
        // Set visible before every request. Both the failure and the response paths hide it again,
        // including when the code is -1.
        loading.setVisibility(View.VISIBLE);
        String url = "/wenwan/comment/my?page=" + page;
        OkHttpClientManager.StringCallback callback = new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.setVisibility(View.GONE);
                e.printStackTrace();
            }
            @Override
            public void onResponse(String str) {
                try {
                    loading.setVisibility(View.GONE);  
                    JSONObject object = new JSONObject(str);  
                    // Empty is created before the code check, so on -1 it is neither shown nor
                    // hidden and keeps its previous state.
                    Empty empty=new Empty().init(comment);
                    if(object.getInt("code") == -1) return;
                    JSONArray array = object.getJSONArray("data");
                    if(array.length() == 0){
                    	//已经没有更多了
                    	if(page == 1){
                    		empty.setText("您还没有评论哦，快去首页看看吧！").home(0).show();
                    	}else{
                    		listView.loadFinish();
                    	}
                		return;
                	}else{
                		empty.hide();
                	}
                    // created_time is stored under time. The keys match the from array passed to
                    // the adapter, and goods_id is kept for the goods click.
                    for(int num = 0; num < array.length(); num ++){
                    	Map<String,Object> map = new HashMap<String, Object>();
	                    JSONObject a = array.getJSONObject(num);
	                    map.put("goods_id", a.getString("goods_id"));
	                    map.put("time", a.getString("created_time"));
	                    map.put("content", a.getString("content"));
	                    map.put("photo",a.getString("photo"));
	                    map.put("name",a.getString("name"));
	                    map.put("note",a.getString("note"));
	                    map.put("nikename",a.getString("nikename"));
	                    map.put("headimg",a.getString("headimg"));
	                    list.add(map);	                    
                    }
                    // Page 1 builds the adapter over the shared list. Later pages only notify it,
                    // e.g. page 3 appends its rows after pages 1 and 2 and all of them redraw.
                    if(page==1){
                    	adapter = new CommentSimpleAdapter(
    							comment,list,
    							R.layout.find_comment_simple,
    							new String[]{"headimg","nikename","time","content","photo","name","note"},
    							new int[]{R.id.headimg,R.id.nikename,R.id.time,R.id.content,R.id.photo,R.id.name,R.id.note});
    					listView.setAdapter(adapter);
                    }else{
                    	adapter.notifyDataSetChanged();
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        OkHttpClientManager.getAsyn(url,callback);
    }
}
