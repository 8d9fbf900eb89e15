/*
 * Binds each map in a list of audit rows to a freshly inflated item view and wires that row's
 * buttons. Values are copied into child views through parallel arrays of map keys and view ids.
 * The row's id opens the detail screen from two views, and opens a certificate page in the web
 * screen when expert_status is above zero. A charge_status of 0 reveals delete and pay buttons.
 * Delete asks for confirmation and calls the server asynchronously; on success it removes the row
 * from the shared list and has the list view rebind.
 */
package com.ralmedor.guwan.me;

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
import com.ralmedor.guwan.audit.Pay;
import com.ralmedor.guwan.index.Detail;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.web.Web;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeAuditSimpleAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The caller's list reference is kept as is, so a successful delete removes the map from the
     * caller's own list too.
     */
    private List<Map<String, Object>> list;
    private int layoutID;
    /**
     * Map keys read from each row; flag[i] is paired with ItemIDs[i], so ItemIDs must be at least
     * as long as flag.
     */
    private String flag[];
    private int ItemIDs[];
    private Context mcontext;

    public MeAuditSimpleAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.layoutID = layoutID;
        this.flag = flag;
        this.ItemIDs = ItemIDs;
        this.mcontext = context;
    }

    @Override
    public int getCount() {
        // The count reads the list directly, so a removal followed by notifyDataSetChanged shrinks
        // the list view by one row.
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

        // 1、首先将布局文件用LayoutInflater加载出来，转换成View类型。目的是为了得到具体项中的子控件
        // 2、在里面绑定数据
        final View item = mInflater.inflate(layoutID, null);

        // Each pass binds field i. The row reads, listener setup and visibility changes below sit
        // inside this loop, so they repeat once per field. With an empty flag array no listeners
        // are set at all.
        for (int i = 0; i < flag.length; i++) {
            if (item.findViewById(ItemIDs[i]) instanceof ImageView) {
                ImageView iv = (ImageView) item.findViewById(ItemIDs[i]);

                // An Integer value is used as a drawable resource id. Any other value is cast to
                // String and handed to Image for loading, so a value of another type throws
                // ClassCastException.
                if (list.get(position).get(flag[i]) instanceof Integer)
                    iv.setImageResource((Integer) list.get(position).get(flag[i]));
                else {
                    new Image().showImageByThread(iv, (String) list.get(position).get(flag[i]));
                }
            } else if (item.findViewById(ItemIDs[i]) instanceof TextView) {
                TextView tv = (TextView) item.findViewById(ItemIDs[i]);

                // The value must be a String or null; the cast fails on any other type.
                tv.setText((String) list.get(position).get(flag[i]));
            }

            // These casts unbox Integer values, so each row must hold these three keys with
            // non-null Integer values or binding throws.
            int type_key = (int) list.get(position).get("type_key");
            int expert_status = (int) list.get(position).get("expert_status");
            int charge_status = (int) list.get(position).get("charge_status");
            // id keys the delete request, the pay and detail screens and the certificate address;
            // sn only labels the confirmation text.
            final String id = (String) list.get(position).get("id");
            final String sn = (String) list.get(position).get("sn");
            final Map<String, Object> row = list.get(position);

            // Only a charge_status of 0 reveals delete and pay; any other value leaves both as the
            // layout defines them.
            if(charge_status == 0){
                item.findViewById(R.id.audit_delete).setVisibility(View.VISIBLE);
                item.findViewById(R.id.audit_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // The row's sn is appended to the prompt, e.g. sn A12 gives 确认删除？A12.
                        String str = "确认删除？" + sn;

                        new CommomDialog(mcontext, R.style.dialog, str, new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                // On confirm the delete request is queued and the dialog is
                                // dismissed at once, without waiting for the server's reply.
                                if (confirm) {

                                    //删除
                                    OkHttpClientManager.getAsyn("/wenwan/audit/delete?id=" + id, new OkHttpClientManager.StringCallback() {
                                        @Override
                                        public void onFailure(Request request, IOException e) {
                                            Toast.makeText(mcontext, "网络未连接！", Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onResponse(String response) {

                                            try {
                                                JSONObject json = new JSONObject(response);
                                                // A code of -1 leaves the list and screen unchanged;
                                                // any other code counts as success.
                                                if (json.getInt("code") == -1) {

                                                } else {

                                                    // This removes the row bound here, wherever it now
                                                    // stands. notifyDataSetChanged then rebinds every
                                                    // row, so later rows pick up their new positions.
                                                    list.remove(row);

                                                    //重新刷新
                                                    notifyDataSetChanged();

                                                    Toast.makeText(mcontext, "删除成功", Toast.LENGTH_LONG).show();
                                                }

                                            } catch (JSONException e) {
                                                // A reply that is not JSON, or that lacks an integer
                                                // code, ends here with the row kept.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    dialog.dismiss();
                                }
                            }
                        }).setTitle("提示").show();

                    }
                });

                item.findViewById(R.id.audit_pay).setVisibility(View.VISIBLE);
                item.findViewById(R.id.audit_pay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mcontext, Pay.class);
                        intent.putExtra("id", id);
                        intent.putExtra("type", "1");
                        mcontext.startActivity(intent);
                    }
                });
            }

            //进入详情

            item.findViewById(R.id.audit_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent2 = new Intent(mcontext, Detail.class);
                    intent2.putExtra("id", id);
                    mcontext.startActivity(intent2);

                }
            });

            // Same action as the detail view above, on a second tap target.
            item.findViewById(R.id.audit_goods).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent2 = new Intent(mcontext, Detail.class);
                    intent2.putExtra("id", id);
                    mcontext.startActivity(intent2);

                }
            });

            // The certificate view appears only when expert_status is above zero. Its address
            // joins Config.server with the row id as queryNum.
            if (expert_status > 0) {
                item.findViewById(R.id.audit_cert).setVisibility(View.VISIBLE);
                item.findViewById(R.id.audit_cert).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mcontext, Web.class);
                        intent.putExtra("href", Config.server + "/wenwan/cert_new/detail?queryNum=" + id);
                        intent.putExtra("title", "证书");
                        mcontext.startActivity(intent);
                    }
                });
            }
        }

        return item;
    }
}
