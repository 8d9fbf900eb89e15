/*
 * Binds menu maps to freshly inflated rows and routes a tap on each row's menu view. Views are
 * filled key by key: an Integer value sets an image resource, any other value for an ImageView is
 * loaded as a string through Image, and TextViews get the string. A tap checks Config.WenWan
 * first. When it is empty, a confirm dialog offers Login. Otherwise the row's href opens either a
 * web page or an activity class.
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

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.user.Login;
import com.ralmedor.guwan.web.Web;

import java.util.List;
import java.util.Map;

public class FindSimpleAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String,Object>> list;
	private int layoutID;
	/**
	 * Walked in step with ItemIDs: flag[i] is the map key shown in the view with id ItemIDs[i].
	 */
	private String[] flag;
	private int[] ItemIDs;
	private Context mcontext;
	
	public FindSimpleAdapter(Context context, List<Map<String, Object>> data,int resource, String[] from, int[] to){	     
		mInflater=LayoutInflater.from(context);	
        list=data;
        layoutID=resource;
        flag=from;
        ItemIDs=to;
        mcontext=context;
    }
    
	public int getCount() {
		return list.size();
	}

	public Object getItem(int arg0) {
		return 0;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row for every position; convertView is ignored.
		View view=mInflater.inflate(layoutID, null);
		for(int i=0; i < flag.length; i++){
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
			
			//点击菜单
			final String href = (String) list.get(position).get("href");
            // Set inside the key loop, so the last pass's listener is the one kept, and it carries
            // the same href as the others.
            view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {            	
				@Override
				public void onClick(View v) {
					// An empty Config.WenWan sends every menu tap to the confirm dialog. Only a
					// confirm opens Login and dismisses it.
					if("".equals(Config.WenWan)){
						new CommomDialog(mcontext, R.style.dialog, "请先登录或注册？", new CommomDialog.OnCloseListener() {
			                 @Override
							public void onClick(Dialog dialog, boolean confirm) {
			                     if (confirm) {
			                    	 Intent it = new Intent(mcontext,Login.class);  
			                         mcontext.startActivity(it);
			                         dialog.dismiss();
			                     } 
			                 }
			             }).setTitle("提示").show();  
					}else{
						// An href starting with http opens in Web with the href as an extra.
						// Anything else is read as a fully qualified class name, e.g.
						// com.ralmedor.guwan.user.Login starts that activity.
						if(href.startsWith("http")){
		                	Intent it = new Intent(mcontext,Web.class);                    
		                    it.putExtra("href", href);
		                    mcontext.startActivity(it);
	                    }else{
	                    try {
							// If no class has that name, the exception is swallowed and the tap
							// does nothing.
							Intent it = new Intent(mcontext, Class.forName(href));
							mcontext.startActivity(it);	
				        } catch (ClassNotFoundException e) {}
	                    } 
					}
				}
			});              
		}
		return view;
	}

}
