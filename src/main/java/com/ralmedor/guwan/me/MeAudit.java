/*
 * Lists the user's audit records of one type, given by the type extra, page by page in a
 * LoadListView. onStart restarts from page 1 with an empty list. refresh requests a page and
 * appends its rows to list, which the adapter shares, and loadMore moves to the next page and
 * calls refresh again. A first page creates the adapter through reset, later pages only notify it,
 * and an empty later page marks the list finished.
 */
package com.ralmedor.guwan.me;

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

public class MeAudit extends ActivityBase implements LoadListView.OnLoadMoreListener {

	protected MeAudit meAudit;
	protected MeAuditSimpleAdapter adapter;
	private List<Map<String, Object>> list;
	private LoadListView listView;
	protected String type;
	/**
	 * One-based page number sent in the request; onStart resets it to 1 and loadMore raises it.
	 */
	public int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_audit_main);
		listView = (LoadListView) findViewById(R.id.audit_list);
		meAudit = this;
		//设置 loadMore 监听
		listView.setLoadMoreListener(this);
		type = getIntent().getStringExtra("type");
		new Title().init(this).name("我的鉴定");
	}
	// 加载更多
	@Override
	public void loadMore() {
		// After a 200 ms delay the page number rises and a new request starts. loadComplete hides
		// the footer right away, before that request answers.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				page++;
				refresh();
				listView.loadComplete(); // 完成加载
			}
		}, 200); 
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start, so returning to this screen drops the loaded rows and reloads from
		// the first page.
		list = new ArrayList<Map<String, Object>>();
		page = 1;
		refresh();
	}

	/**
	 * Binds sn, photo, name, note and type of each map to the row views; the other keys in the map
	 * are not part of this mapping.
	 */
	protected void reset() {
		adapter = new MeAuditSimpleAdapter(meAudit, list, R.layout.me_audit_simple,
				new String[] { "sn", "photo", "name", "note", "type"},
				new int[] { R.id.tv_id, R.id.audit_photo, R.id.audit_name, R.id.audit_note, R.id.audit_type});
		listView.setAdapter(adapter);
	}

	protected void refresh() {
		final ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		String url = "/wenwan/audit/main?type=" + type + "&page=" + page;
		OkHttpClientManager.getAsyn(url, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				loading.setVisibility(View.GONE);
				e.printStackTrace();
			}
			@Override
			public void onResponse(String response){
				JSONObject obj;
				try {
					loading.setVisibility(View.GONE);
					obj = new JSONObject(response);
					// On code -1 the list, adapter and page are left as they were.
					if(obj.getInt("code") == -1) {
	                	return;
	                }
					JSONArray data = obj.getJSONArray("data");
					Empty empty = new Empty().init(meAudit);
					// An empty first page shows an empty adapter and the empty-state message. An
					// empty later page calls loadFinish, so no further pages are requested.
					if(data.length() == 0) {
						if(page == 1) {
							reset();
							empty.setText("暂无数据，快去鉴定吧！").home(2).show();
						} else {
							listView.loadFinish(); // 列表已经加载完
						}
						return;
					}
					empty.hide();
					for (int i = 0; i < data.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject staff = data.getJSONObject(i);
						map.put("id", staff.getString("id"));
						map.put("sn", staff.getString("sn"));
						map.put("photo", staff.getString("photo"));
						map.put("name", staff.getString("name"));
						map.put("size", staff.getString("size"));
						map.put("kind", staff.getString("kind"));
						map.put("created", staff.getString("created"));
						map.put("type", staff.getString("type"));
						map.put("note", staff.getString("note"));
						// These three values are read as ints, so a non-numeric value throws
						// JSONException. That ends handling of this response, keeping the rows
						// already added but without notifying the adapter.
						map.put("type_key", staff.getInt("type_key"));
						map.put("expert_status", staff.getInt("expert_status"));
						map.put("charge_status", staff.getInt("charge_status"));
						list.add(map);
					}
					// Page 1 gets a new adapter over list. Later pages were appended to that same
					// list, so a change notification is enough.
					if(page == 1) {
						reset();
					} else {
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
