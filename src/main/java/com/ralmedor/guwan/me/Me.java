/*
 * Shows the account page: login state, profile summary, fixed shortcut entries, audit-status
 * entries and a server-supplied menu. onActivityCreated wires the fixed entries through bindClick
 * and bindMyAudit. refresh, run from onResume when Config.menu is 4, updates the header from
 * Config fields. It then requests /wenwan/me/main to fill entry tips and build the menu adapter,
 * which handler attaches and sizes. bindClick entries check Config.WenWan first and offer the
 * login screen when it is empty.
 */
package com.ralmedor.guwan.me;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.FragmentBase;
import com.ralmedor.guwan.find.FindSimpleAdapter;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.user.Login;
import com.ralmedor.guwan.web.Web;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me extends FragmentBase {

	/**
	 * Holds this fragment so the anonymous listeners can start activities through it.
	 */
	protected Me me;
	protected FindSimpleAdapter adapter;
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		return inflater.inflate(R.layout.me_main, container, false);
	}
	
	@Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);
        //得到主界面的context后，就可以做一些操作了  
		listView = (ListView) getView().findViewById(R.id.menu_list);
        me = this;
		// Targets starting with http open in the Web activity; the others are activity class names
		// started by reflection.
		bindClick(R.id.re_myinfo, "com.ralmedor.guwan.me.MeEdit");
		bindClick(R.id.integral, "com.ralmedor.guwan.me.MeIntegralMain");
		bindClick(R.id.friend, "com.ralmedor.guwan.me.MeIntegral");
		bindClick(R.id.notice, Config.server + "/wenwan/notice/main");
		bindClick(R.id.feedback, "com.ralmedor.guwan.me.MeFeedback");
		bindClick(R.id.setting, "com.ralmedor.guwan.me.MeSetting");
		bindClick(R.id.comment, "com.ralmedor.guwan.find.Comment");
		bindClick(R.id.collect, "com.ralmedor.guwan.find.Collect");
		// The four audit entries open MeAudit with type "0" to "3", which MeAudit puts into its
		// request URL.
		bindMyAudit(R.id.audit, "0");
		bindMyAudit(R.id.no_pay, "1");
		bindMyAudit(R.id.no_audit, "2");
		bindMyAudit(R.id.complete, "3");
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// refresh runs on resume only while Config.menu equals 4; any other value leaves the page
		// as it was.
		if(Config.menu == 4) {
			refresh();
		}
	}
	
	private List<Map<String, Object>> list;
	public void refresh() {
		// An empty Config.WenWan selects the logged-out block and binds the login button.
		// Otherwise the profile block is filled from Config.nikename, Config.headimg and
		// Config.username.
		if("".equals(Config.WenWan)){
			bindClick(R.id.btn_login, "com.ralmedor.guwan.user.Login");
			getView().findViewById(R.id.re_no_login).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.re_myinfo).setVisibility(View.GONE);
		}else{
			getView().findViewById(R.id.re_no_login).setVisibility(View.GONE);
			getView().findViewById(R.id.re_myinfo).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.tv_name)).setText(Config.nikename);
			new Image().showImageByThread((ImageView) getView().findViewById(R.id.iv_avatar), Config.headimg);
			((TextView) getView().findViewById(R.id.tv_fxid)).setText("登录名：" + Config.username);
		}
		// The request is sent whether or not the user is logged in, and both callbacks hide the
		// Home loading indicator.
		Home.home.load(View.VISIBLE);
		OkHttpClientManager.getAsyn("/wenwan/me/main", new OkHttpClientManager.StringCallback() {
	        @Override
	        public void onFailure(Request request, IOException e){
				Home.home.load(View.GONE);
	        	e.printStackTrace();
	        }
	
	        @Override
	        public void onResponse(String response){
	            JSONObject obj;
				try {
					Home.home.load(View.GONE);
					obj = new JSONObject(response);
					// On code -1 the list gets the adapter from the previous successful load, or
					// null on the first call, and the tips stay as they were.
					if(obj.getInt("code") == -1) {
						listView.setAdapter(adapter);
	                	return;
	                }
					JSONObject data = obj.getJSONObject("data");
					JSONArray init = data.getJSONArray("init");
					// Entries are matched by display name to four tip views, and names that match
					// none are ignored. The integral tip shows 0 when its tip is JSON null.
					if(init.length() > 0) {
						for (int i = 0; i < init.length(); i++) {
							JSONObject staff = init.getJSONObject(i);
							String name = staff.getString("name");
							String tip = staff.getString("tip");
							if("邀请好友".equals(name)) {
								((TextView) getView().findViewById(R.id.friend_tip)).setText(tip);
							} else if ("我的积分".equals(name)) {
								((TextView) getView().findViewById(R.id.integral_tip)).setText(staff.isNull("tip") ? "0" : tip);
							}else if ("鉴定须知".equals(name)) {
								((TextView) getView().findViewById(R.id.notice_tip)).setText(tip);
							} else if ("意见反馈".equals(name)) {
								((TextView) getView().findViewById(R.id.feedback_tip)).setText(tip);
							}
						}
					}
					JSONArray menu = data.getJSONArray("menu");
					// The menu list is rebuilt on every response. Each map carries icon, name,
					// href and tip, and of these only name, icon and tip are bound to the row
					// views.
					list = new ArrayList<Map<String, Object>>();
					if(menu.length() > 0) {
						for (int i = 0; i < menu.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject staff = menu.getJSONObject(i);
							map.put("icon", staff.getString("icon"));
							map.put("name", staff.getString("name"));
							map.put("href", staff.getString("href"));
							map.put("tip", staff.getString("tip"));
							list.add(map);
						}
					}
					adapter = new FindSimpleAdapter(getActivity(), list, R.layout.me_menu_simple, 
								new String[] { "name", "icon", "tip" }, 
								new int[]{ R.id.me_menu_name, R.id.me_menu_img, R.id.me_menu_tip});
					// The adapter is posted to handler rather than attached here; handler runs on
					// the looper of the thread that created the fragment.
					Message m = Message.obtain();
					m.obj = adapter;
					handler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    });
	}
	
	private Handler handler = new Handler() {
		// Attaches the posted adapter, which is the same object as the adapter field. It then sets
		// the list height to the sum of the rows, each measured with unspecified specs, plus one
		// divider between each pair. For example, three 100 px rows with a 2 px divider give 304
		// px, so the list shows all rows at full height.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			listView.setAdapter((FindSimpleAdapter) msg.obj);
			int totalHeight = 0;
			for (int i = 0, len = adapter.getCount(); i < len; i++) {
				View listItem = adapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
	};
	
	/**
	 * An empty href leaves the view without a listener. On click, a logged-out user gets a dialog
	 * whose confirm button opens Login. Otherwise an href whose first four characters are http
	 * opens in Web through the href extra. Any other href is loaded as a class name, and a name
	 * with no class does nothing.
	 */
	protected void bindClick(int id, final String href) {
		if("".equals(href)) {
			return;
		}
		getView().findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("".equals(Config.WenWan)){
	            	 new CommomDialog(getActivity(), R.style.dialog, "请先登录或注册？", new CommomDialog.OnCloseListener() {
	     				@Override
	     				public void onClick(Dialog dialog, boolean confirm) {
	     					if(confirm){
	     						Intent intent = new Intent(getContext(), Login.class);
	     						startActivity(intent);
	     						dialog.dismiss();
	     					}
	     				}
	     			}).setTitle("提示").show();
	     			return;
	    		}
				if("http".equals(href.substring(0, 4))) {
					Intent intent = new Intent(getActivity(), Web.class);
					intent.putExtra("href", href);
					me.startActivity(intent);
				} else {
					try {
						Intent intent = new Intent(getActivity(), Class.forName(href));
						me.startActivity(intent);
					} catch (ClassNotFoundException e) {}
				}
			}
		});
	}
	
	/**
	 * Audit entries open MeAudit directly, without the login check that bindClick applies.
	 */
	protected void bindMyAudit(int id, final String type) {
		getView().findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MeAudit.class);
					intent.putExtra("type", type);
					me.startActivity(intent);
			}
		});
	}
	
}
