/*
 * Binds a list of maps to rows of a single layout. In each row, flag[i] names the map key whose
 * value fills the view with ID ItemIDs[i]. Image views take an Integer as a resource ID and any
 * other value as a String passed to Image.showImageByThread. Text views take a String. The row
 * count follows the list size.
 */
package com.ralmedor.guwan.index;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmedor.guwan.tool.Image;

import java.util.List;
import java.util.Map;

public class IndexSimpleAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map<String,Object>> list;
    private int layoutID;
    private String[] flag;
    private  int[] ItemIDs;
    private Context mcontext;
    public IndexSimpleAdapter(Context context,List<Map<String,Object>> list,
                              int layoutID,String[] flag,int[] ItemIDs) {
        this.mInflater=LayoutInflater.from(context);
        this.list=list;
        this.layoutID=layoutID;
        this.flag=flag;
        this.ItemIDs=ItemIDs;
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
    public View getView(int position, View convertView, ViewGroup parent) {


        // Each call inflates a fresh row without a parent, so convertView is not used and every
        // lookup below works on this new row.
        View view=mInflater.inflate(layoutID, null);
        // The loop runs over flag, so ItemIDs needs at least as many entries. Views that are
        // neither image nor text views are left alone.
        for(int i=0;i<flag.length;i++){
            if(view.findViewById(ItemIDs[i]) instanceof ImageView){
                ImageView image =(ImageView) view.findViewById(ItemIDs[i]);

                // A value that is neither an Integer nor a String fails the String cast in the
                // else branch.
                if(list.get(position).get(flag[i]) instanceof Integer)
                    image.setImageResource((Integer)list.get(position).get(flag[i]));
                else{
                    new Image().showImageByThread(image,(String)list.get(position).get(flag[i]));
            }}
            else if(view.findViewById(ItemIDs[i]) instanceof TextView){
                TextView textView=(TextView)view.findViewById(ItemIDs[i]);
                // The value must be a String; any other non-null type fails the cast.
                textView.setText((String) list.get(position).get(flag[i]));
            }
        }

        return view;
    }

}
