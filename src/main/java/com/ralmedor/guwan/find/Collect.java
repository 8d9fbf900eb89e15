/*
 * Shows a paged list of collected goods fetched from /wenwan/collect/my. onStart resets the shared
 * list and page to 1, then calls refresh. Each load-more callback from LoadListView waits 200 ms,
 * increments page and calls refresh again. refresh requests one page asynchronously and appends
 * every returned row to the same list object that the adapter wraps. The adapter is built on page
 * 1 and only notified on later pages. An empty first page shows the Empty placeholder, while an
 * empty later page tells the list view that nothing more remains.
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

/**
 * 我的收藏
 **/
public class Collect extends ActivityBase implements LoadListView.OnLoadMoreListener{
	/**
	 * Self-reference for the anonymous callback, where this would mean the callback object.
	 */
	private Collect collect;
	private LoadListView listView; 
	private CollectSimpleAdapter adapter;
	private List<Map<String, Object>> list;
	/**
	 * Page to request next: set to 1 in onCreate and on every onStart, and advanced only by
	 * loadMore.
	 */
	public int page;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.find_collect_main);
		listView = (LoadListView) findViewById(R.id.collect_list);
		listView.setLoadMoreListener(this);
		new Title().init(this).name("我的收藏");
		collect = this;
		page = 1;		
	}
	
	@Override
    public void loadMore() {
        // loadComplete runs right after refresh starts the request, and the request is
        // asynchronous, so it runs before the new rows arrive.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                page++;
                refresh();
                listView.loadComplete();
            }
        }, 200);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh list on every start discards rows from earlier visits, and page 1 then wraps it
        // in a new adapter.
        list = new ArrayList<Map<String, Object>>();
        page = 1;
        refresh();
    }
    
    protected void refresh(){
        final ProgressBar loading=(ProgressBar)this.findViewById(R.id.loading);
        String url = "/wenwan/collect/my?page=" + page;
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
                    // A code of -1 leaves the list and the placeholder unchanged; the progress bar
                    // is already hidden by the line above.
                    if(object.getInt("code") == -1) return;
                    JSONArray array = object.getJSONArray("data");
                    Empty empty=new Empty().init(collect);
                    if(array.length() == 0){
                    	//已经没有更多了
                    	if(page == 1){
                    		empty.setText("您还没有收藏哦，快去首页看看吧！").home(0).show();
                    	}else{
                    		listView.loadFinish();
                    	}
                		return;
                	}else{
                		empty.hide();
                	}
                    // Each object becomes a map whose keys match the from array given to the
                    // adapter, plus goods_id for the row actions.
                    for(int num = 0; num < array.length(); num ++){
                    	Map<String,Object> map = new HashMap<String, Object>();

	                    JSONObject a = array.getJSONObject(num);
	                    map.put("goods_id", a.getString("goods_id"));
	                    map.put("collect_name", a.getString("name"));
	                    map.put("collect_note", a.getString("note"));
	                    map.put("collect_photo",a.getString("photo"));
	                    list.add(map);	                    
                    }
                    // Only page 1 creates the adapter. Later pages rely on it wrapping the same
                    // list: page 2 appends its rows after page 1's, and notifyDataSetChanged
                    // redraws both.
                    if(page==1){
                    	adapter = new CollectSimpleAdapter(
								collect,
								list,
								R.layout.find_collect_simple,
								new String[]{"collect_name","collect_note","collect_photo"},
								new int[]{R.id.collect_name,R.id.collect_note,R.id.collect_photo});
						listView.setAdapter(adapter);
                    }else{
                    	adapter.notifyDataSetChanged();
                    }                   
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        OkHttpClientManager.getAsyn(url, callback);
    }
}
