/*
 * Fills one freshly inflated row per comment map. For each key, the view with the paired id gets
 * either an image or text: an Integer value is used as a resource, any other value is loaded as a
 * string through Image. Tapping the goods area opens Detail with that row's goods_id. It shares
 * its list with Comment, so getCount grows as pages are appended.
 */
package com.ralmedor.guwan.find;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.index.Detail;
import com.ralmedor.guwan.tool.Image;

import java.util.List;
import java.util.Map;

public class CommentSimpleAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> list;
	private int layoutID;
	/**
	 * flag[i] names the map key for the view with id ItemIDs[i]; the two arrays are walked
	 * together by index.
	 */
	private String[] flag;
	private int[] ItemIDs;
	private Context mcontext;
	
	public CommentSimpleAdapter(Context context, List<Map<String, Object>> data,
			int resource, String[] from, int[] to){	     
		mInflater=LayoutInflater.from(context);		
		list=data;
		layoutID=resource;
		flag=from;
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
		// Inflated anew on every call; convertView is not reused.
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
			//点击作品
			final String goods_id = (String) list.get(position).get("goods_id");
            // Set inside the key loop, so each pass replaces the previous listener with one for
            // the same goods_id.
            view.findViewById(R.id.goods).setOnClickListener(new View.OnClickListener() {            	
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
