/*
 * Binds each collected-goods map to a freshly inflated row view and wires two actions on it. For
 * each key in flag, the view with the paired id in ItemIDs gets filled. An Integer value is set as
 * an image resource, any other value for an ImageView is loaded as a string through Image, and
 * TextViews get the string. Tapping the content area asks for confirmation, then sends
 * /wenwan/collect/main with the row's goods_id; a reply whose code is not -1 removes the row from
 * the shared list and redraws. Tapping the goods area opens Detail with the goods_id as the id
 * extra.
 */
package com.ralmedor.guwan.find;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.index.Detail;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectSimpleAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Paired with ItemIDs by index: flag[i] is the map key shown in the view whose id is
	 * ItemIDs[i], so ItemIDs must be at least as long as flag.
	 */
	private String[] flag;
	private int ItemIDs[];
	private int layoutID;
	private Context mcontext;
	/**
	 * Same list object the activity appends pages to, so getCount follows both appends and
	 * removals.
	 */
	private List<Map<String, Object>> list;
	
	public CollectSimpleAdapter(Context context, List<Map<String, Object>> data,
			int resource, String[] from, int[] to){	     
		mInflater=LayoutInflater.from(context);		
		list=data;
		layoutID = resource;
		flag = from;
        ItemIDs=to;
        mcontext=context;
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not used, so each call binds a
		// full row from scratch.
		View view = mInflater.inflate(layoutID, null);
		for(int i=0; i < flag.length; i++){
			// findViewById gives null for an id missing from the layout, which matches neither
			// instanceof test, so that key is skipped.
			if(view.findViewById(ItemIDs[i]) instanceof ImageView){
				ImageView iv =(ImageView)view.findViewById(ItemIDs[i]);
				if(list.get(position).get(flag[i]) instanceof Integer){
					iv.setImageResource((Integer) list.get(position).get(flag[i]));
				}else{
					new Image().showImageByThread(iv,(String)list.get(position).get(flag[i]));
				}
				
				}
			else if(view.findViewById(ItemIDs[i]) instanceof TextView){	
				((TextView) view.findViewById(ItemIDs[i])).setText((String) list.get(position).get(flag[i]));				
				}
			final String goods_id = (String) list.get(position).get("goods_id");
			// The row map is kept instead of the position, so the later list.remove(row) finds the
			// entry by map equality even if rows before it were removed in the meantime.
			final Map<String, Object> row = list.get(position);
			//取消收藏
			view.findViewById(R.id.collect_content).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					new CommomDialog(mcontext, R.style.dialog, "确定取消收藏？", new CommomDialog.OnCloseListener() {
						@Override
						public void onClick(Dialog dialog, boolean confirm) {
							if (confirm) {
								String url = "/wenwan/collect/main?goods_id=" + goods_id;
								OkHttpClientManager.StringCallback callback=new OkHttpClientManager.StringCallback() {
						            @Override
						            public void onFailure(Request request, IOException e) {
						            	Toast.makeText(mcontext, "网络未连接！", Toast.LENGTH_LONG).show();
						            }
						            @Override
						            public void onResponse(String str) {
				                        try {
				                        	JSONObject object = new JSONObject(str);
				                        	// A code of -1 keeps the row and shows no toast.
				                        	if(object.getInt("code") == -1) return;
				                        	list.remove(row);
				        					notifyDataSetChanged();
				        					Toast.makeText(mcontext, "取消收藏成功", Toast.LENGTH_LONG).show();
				                        } catch (JSONException e) {
				                        	e.printStackTrace();
				                        }
						            }
						        };
						        OkHttpClientManager.getAsyn(url, callback);
								// The dialog is dismissed right after the request is sent, before
								// any reply; a cancel never reaches this dismiss.
								dialog.dismiss();
							}
						}
					}).setTitle("提示").show();
				}
			});
			//跳转到详情
			view.findViewById(R.id.collect_goods).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(mcontext,Detail.class);
					it.putExtra("id", goods_id);
					mcontext.startActivity(it);
				}
			});			
		}
		return view;
	}
	
}
