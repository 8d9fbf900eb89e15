/*
 * Shows one collectible's detail page: onCreate fetches the goods record for the id passed in the
 * Intent, then fills the header, photo grid, appraisal section and comment list. The chat and
 * share listeners, and the collect toggle through collect(), are attached only inside that
 * response, so they always read the fetched fields goodsUserId, goodsName, goodsNikename and
 * shareImg. Comments go through the shared list into showComment, which wraps it in a new adapter
 * and posts it to the handler that sizes the ListView to its full content height. The isCommentIng
 * flag lets only one comment post run at a time.
 */
package com.ralmedor.guwan.index;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.audit.Pay;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.chat.Chat;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.preview.NineGridViewClickAdapter;
import com.squareup.okhttp.Request;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started with string extra "id", the goods id sent with every request here, and optional int
 * extra "from"; from == 1 scrolls the page to the bottom once the detail has loaded.
 */
public class Detail extends ActivityBase {
    private RecyclerView mRecyclerView; //定义RecyclerView
    protected CommentSimpleAdapter adapter;
    /**
     * Holds the activity itself so anonymous listeners and callbacks can pass it as a Context
     * without writing Detail.this.
     */
    private Detail detail;
    private int from = 0;
    /**
     * Set to the first thumbnail URL in the photo loop and then left alone; it stays empty when
     * the goods have no photos. Both the chat extra "photo" and the share thumbnail read it.
     */
    String shareImg = "";  // 分享用图片
    protected DetailImageRecyclerViewAdapter mAdapter; //RecyclerView的Adapter
    private ListView listView;
    /**
     * Comment rows shared by the server load and local posting; each map is keyed by headimg,
     * nikename, created and content, which showComment binds to views.
     */
    private List<Map<String, Object>> list;
    private String id;
    /**
     * "1" means the current user has collected these goods, and any other value means not; the
     * collect click flips it after each successful reply.
     */
    String collect;
    private String goodsUserId;
    private String goodsName;
    private String goodsNikename;
    /**
     * True while a comment post is in flight; cleared on empty input, failure or any reply, so the
     * send button unlocks again in each case.
     */
    private Boolean isCommentIng = false;
    ProgressBar loading;

    /**
     * A Handler built with no Looper argument binds to the thread that creates the activity, so
     * handleMessage runs there and can touch views. It must run after showComment has set the
     * adapter field, since it counts rows through that field, not msg.obj. Both are the same
     * object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            listView.setAdapter((CommentSimpleAdapter) msg.obj);
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                // adapter.getCount()返回数据项的数目
                View listItem = adapter.getView(i, null, listView);
                // Passing 0 for both specs means MeasureSpec.UNSPECIFIED, so each row reports its
                // natural height regardless of the list's current size.
                listItem.measure(0, 0); // 计算子项View的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds n-1 dividers for n rows: 3 rows of 120px with a 2px divider give 360 + 2*2 =
            // 364px. Every caller of showComment has just added at least one row, so n is at least
            // 1 here.
            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            listView.setLayoutParams(params);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_detail);
        detail = this;
        new Title().init(this).name("藏品信息");
        // 接收传参
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        from = intent.getIntExtra("from", 0);

        listView = (ListView) findViewById(R.id.comment_list);
        list = new ArrayList<>();

        loading = (ProgressBar) findViewById(R.id.loading);

        // 发布评论事件
        View commentSend = findViewById(R.id.comment_send);
        commentSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps while a post is pending, so a fast double tap cannot send the same
                // comment twice.
                if (isCommentIng) {
                    Toast.makeText(detail, "评论正在提交！", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    isCommentIng = true;
                    loading.setVisibility(View.VISIBLE);
                }

                final EditText comment = (EditText) findViewById(R.id.et_content);
                // 判断评论内容非空
                if ("".equals(comment.getText().toString())) {
                    isCommentIng = false;
                    loading.setVisibility(View.GONE);
                    Toast.makeText(detail, "评论内容不能为空！", Toast.LENGTH_LONG).show();
                    return;
                }

                // Posts the comment text with goods_id; the reply only decides success or failure,
                // and the new row is built locally below.
                OkHttpClientManager.postAsyn("/wenwan/comment/main", new OkHttpClientManager.StringCallback() {
                                                 @Override
                                                 public void onFailure(Request request, IOException e) {
                                                     loading.setVisibility(View.GONE);
                                                     isCommentIng = false;
                                                 }

                                                 @Override
                                                 public void onResponse(String response) {
                                                     try {// 将从服务端获得的JSON数据赋值给JSONObject访问
                                                         // The flag and spinner are reset before parsing, so
                                                         // a reply that fails JSON parsing still unlocks the
                                                         // send button.
                                                         isCommentIng = false;
                                                         loading.setVisibility(View.GONE);
                                                         JSONObject json = new JSONObject(response);
                                                         // A code of -1 is the server's error signal and its
                                                         // msg is shown; any other code is treated as
                                                         // success.
                                                         if (json.getInt("code") == -1) {
                                                             Toast.makeText(detail, json.getString("msg"), Toast.LENGTH_LONG).show();
                                                             return;
                                                         }
                                                         findViewById(R.id.no_comment).setVisibility(View.GONE);
                                                         Toast.makeText(detail, "评论成功！", Toast.LENGTH_LONG).show();

                                                         // The new row uses the signed-in user's avatar and
                                                         // nickname from Config and the local time, not data
                                                         // from the server.
                                                         Map<String, Object> map = new HashMap<String, Object>();
                                                         map.put("headimg", Config.headimg);
                                                         map.put("created", Config.getNowTime("MM-dd HH:mm"));
                                                         map.put("content", comment.getText().toString());
                                                         map.put("nikename", Config.nikename);
                                                         // Inserting at index 0 puts the newest comment
                                                         // first, above the rows loaded from the server.
                                                         list.add(0, map);
                                                         showComment(list);
                                                         comment.setText("");
                                                     } catch (JSONException e) {
                                                         e.printStackTrace();
                                                     }
                                                 }
                                             },
                        new OkHttpClientManager.Param("content", comment.getText().toString()),
                        new OkHttpClientManager.Param("goods_id", id));
            }
        });
        // Spinner for the detail fetch; hidden on failure or as soon as any reply arrives.
        loading.setVisibility(View.VISIBLE);
        // 产品详情
        OkHttpClientManager.getAsyn("/wenwan/goods/detail?id=" + id, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response) {
                try {// 将从服务端获得的JSON数据赋值给JSONObject访问
                    loading.setVisibility(View.GONE);
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == -1) {
                        Toast.makeText(detail, json.getString("msg"), Toast.LENGTH_LONG).show();
                        return;
                    }

                    JSONObject data = json.getJSONObject("data");
                    final JSONObject goods = data.getJSONObject("goods");
                    // These four values are kept in fields because the chat and share listeners
                    // read them later.
                    goodsUserId = goods.getString("user_id");
                    goodsNikename = goods.getString("nikename");
                    final String shareUrl = goods.getString("shareUrl");  // 分享URL
                    goodsName = goods.getString("name");
                    // Made final so the share listener below can capture it for the share
                    // description.
                    final String note= goods.getString("note");
                    new Image().showImageByThread((ImageView) findViewById(R.id.iv_avatar), goods.getString("headimg"));
                    setText(R.id.note, goods.getString("note"));
                    setText(R.id.tv_name, goodsNikename);
                    setText(R.id.tv_time, goods.getString("created"));
                    setText(R.id.goods_type, goods.getString("type"));
                    // For type_key "2" the year and price rows are hidden; other types keep them.
                    if (goods.getString("type_key").equals("2")) {
                        findViewById(R.id.year).setVisibility(View.GONE);
                        findViewById(R.id.price).setVisibility(View.GONE);
                    }
                    collect = goods.getString("collect");
                    // 收藏
                    collect();

                    // 图片
                    JSONArray photo = goods.getJSONArray("photo");
                    JSONArray photo_big = goods.getJSONArray("photo_big");

                    NineGridView nineGridView = (NineGridView) findViewById(R.id.nineGrid);
                    ArrayList<ImageInfo> imageInfo = new ArrayList<>();
                    // photo and photo_big are read with the same index, so the i-th thumbnail is
                    // paired with the i-th large image.
                    for (int i = 0; i < photo.length(); i++) {
                        ImageInfo info = new ImageInfo();
                        info.setThumbnailUrl(photo.get(i).toString());
                        info.setBigImageUrl(photo_big.get(i).toString());
                        imageInfo.add(info);

                        if ("".equals(shareImg)) {
                            shareImg = photo.get(i).toString();
                        }
                    }
                    // The click adapter from the nine-grid library handles taps on thumbnails,
                    // using the big-image URLs set above.
                    nineGridView.setAdapter(new NineGridViewClickAdapter(nineGridView.getContext(), imageInfo));

                    // 绑定单聊事件
                    findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(detail, Chat.class);
                            intent.putExtra("to", goodsUserId);
                            intent.putExtra("nikename", goodsNikename);
                            intent.putExtra("name", goodsName);
                            intent.putExtra("photo", shareImg);
                            startActivity(intent);
                        }
                    });

                    // 绑定分享事件
                    findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The share thumbnail is loaded from the shareImg URL; the share link
                            // itself is the server-supplied shareUrl.
                            UMImage image = new UMImage(Detail.this, shareImg);//资源文件
                            UMWeb web = new UMWeb(shareUrl);
                            web.setTitle(goodsName);//标题
                            web.setThumb(image);  //缩略图
                            web.setDescription(note);//描述
                            // Opens a panel limited to WeChat, WeChat Moments, QQ and Qzone;
                            // start, success, error and cancel are reported to shareListener.
                            new ShareAction(Detail.this)
                                    .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .setCallback(shareListener).withMedia(web)//分享内容
                                    .open();//,分享面板
                        }
                    });

                    // 鉴定中（鉴定过则显示），尺寸，年份，现状，报告，价格，鉴定专家信息
                    TextView noAudit = (TextView) findViewById(R.id.no_audit);
                    // Any status above 0 means an appraisal exists, and only then is data.audit
                    // read and the expert section shown.
                    if (goods.getInt("status") > 0) {
                        JSONObject audit = data.getJSONObject("audit");
                        findViewById(R.id.expert).setVisibility(View.VISIBLE);
                        findViewById(R.id.expert_audit).setVisibility(View.VISIBLE);
                        noAudit.setVisibility(View.GONE);
                        setText(R.id.expert_name, audit.getString("name"));
                        setText(R.id.expert_time, audit.getString("expert_time"));
                        if (!"".equals(audit.getString("headimg"))) {
                            new Image().showImageByThread((ImageView) findViewById(R.id.expert_headimg), audit.getString("headimg"));
                        }
                        setText(R.id.goods_name, audit.getString("goods_name"));
                        setText(R.id.goods_size, audit.getString("size"));
                        // An empty year is shown as "--" so the field is never blank.
                        String year = audit.getString("year").equals("") ? "--" : audit.getString("year");
                        setText(R.id.goods_year, year);
                        setText(R.id.goods_status, audit.getString("expert_status_txt"));
                        setText(R.id.goods_price, audit.getString("price"));
                        setText(R.id.goods_report, audit.getString("report"));

                        // 找TA鉴宝事件
                        findViewById(R.id.to_audit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(detail, Home.class);
                                intent.putExtra("page", 2);
                                detail.startActivity(intent);
                            }
                        });
                    } else {
                        findViewById(R.id.expert).setVisibility(View.GONE);
                        findViewById(R.id.expert_audit).setVisibility(View.GONE);
                        findViewById(R.id.tip).setVisibility(View.GONE);
                        noAudit.setVisibility(View.VISIBLE);

                        // With no appraisal, charge_status 0 turns the label into a link to the
                        // payment screen; any other value shows it as in progress, with no click
                        // action.
                        if (goods.getInt("charge_status") == 0) {
                            noAudit.setText("未鉴定，去支付鉴定费用>>");
                            // Opaque ARGB color literal, used only for the pay prompt.
                            noAudit.setTextColor(0xffffc125);
                            noAudit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(detail, Pay.class);
                                    intent.putExtra("id", id);
                                    intent.putExtra("type", "1");
                                    startActivity(intent);
                                }
                            });
                        } else {
                            noAudit.setText("鉴定中...");
                        }
                    }

                    // Server comments are appended in the order received, after any rows already
                    // in list. chat, name and to are kept on each row, but showComment's key and
                    // view arrays do not bind them.
                    JSONArray comment = data.getJSONArray("comment");
                    if (comment.length() == 0) {
                        findViewById(R.id.no_comment).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.no_comment).setVisibility(View.GONE);
                         for (int i = 0; i < comment.length(); i++) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject r = comment.getJSONObject(i);
                            map.put("headimg", r.getString("headimg"));
                            map.put("created", r.getString("created"));
                            map.put("content", r.getString("content"));
                            map.put("nikename", r.getString("nikename"));
                            map.put("chat", r.getString("chat"));
                            map.put("name", goodsName);
                            map.put("to", r.getString("user_id"));
                            list.add(map);
                        }
                        showComment(list);
                    }
                    // Posted twice, so it runs after the layout that showComment's message asks
                    // for; FOCUS_DOWN then jumps to the end of the page.
                    if (from == 1) {
                        final ScrollView sv = (ScrollView) findViewById(R.id.sv);
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.fullScroll(View.FOCUS_DOWN);
                                    }
                                });
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // 绑定收藏事件
    private void collect() {
        // Sets the initial collected look and attaches the toggle; it is called only from the
        // detail response, once collect holds the server value.
        final ImageView icon = (ImageView)findViewById(R.id.collect_icon);
        final TextView name = (TextView)findViewById(R.id.collect_name);
        // Only the collected state is drawn here; otherwise the icon and label keep their layout
        // defaults.
        if ("1".equals(collect)) {
            name.setText("已收藏");
            icon.setImageResource(R.drawable.collect);
        }
        findViewById(R.id.collect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same request is sent whether or not the goods are collected; the local state
                // is flipped only after a reply whose code is not -1.
                OkHttpClientManager.getAsyn("/wenwan/collect/main?goods_id=" + id, new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }
                    @Override
                    public void onResponse(String response) {
                        try {// 将从服务端获得的JSON数据赋值给JSONObject访问
                            loading.setVisibility(View.GONE);
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("code") == -1) {
                                Toast.makeText(detail, json.getString("msg"), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Flipping from the local value keeps the label, icon and collect
                            // field in step with each other across repeated taps.
                            if ("1".equals(collect)) {
                                collect = "0";
                                name.setText("收藏");
                                icon.setImageResource(R.drawable.collect_no);
                            } else {
                                collect = "1";
                                name.setText("已收藏");
                                icon.setImageResource(R.drawable.collect);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // 显示评论内容
    private void showComment(List<Map<String, Object>> list) {
        // Builds a new adapter over the shared list on every call; the four keys map in order onto
        // the avatar, nickname, time and content views.
        adapter = new CommentSimpleAdapter(detail, list, R.layout.index_detail_comment, new String[]{"headimg", "nikename", "created", "content"}, new int[]{R.id.headimg, R.id.nikename, R.id.time, R.id.content});
        Message message = Message.obtain();
        message.obj = adapter;
        // Hands the adapter to the handler, which sets it on the ListView and stretches the list
        // to show every row.
        handler.sendMessage(message);
    }


    // 显示产品图片
    private void showImg(List<Map<String, Object>> list) {
        //加载数据
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false));
        // Turning off nested scrolling lets the grid scroll with its parent instead of on its own.
        mRecyclerView.setNestedScrollingEnabled(false);
        // Replaces the linear manager set just above, so images show three per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 3));
        mAdapter = new DetailImageRecyclerViewAdapter(list);
        mAdapter.setOnItemClickListener(new DetailImageRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String data) {
            }
        });
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Sets text on a view looked up by id; the id must belong to a TextView, or the cast throws
     * ClassCastException.
     */
    private void setText(int id, String txt) {
        ((TextView) findViewById(id)).setText(txt);
    }

    /**
     * 分享回调
     */
    private UMShareListener shareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
            // Called when the share panel begins sending to the chosen platform.
            Toast.makeText(Detail.this, "分享中...", Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            // Only the success path reports the share to the server.
            Toast.makeText(Detail.this, "分享成功", Toast.LENGTH_LONG).show();
            // 调用积分接口
            OkHttpClientManager.getAsyn("/wenwan/integral/share?goods_id=" + id, new OkHttpClientManager.StringCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                }
                @Override
                public void onResponse(String response) {

                }
            });
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // Shows the platform's error message after the failure label.
            Toast.makeText(Detail.this, "失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            // Cancelling sends nothing to the server.
            Toast.makeText(Detail.this, "分享取消！", Toast.LENGTH_LONG).show();
        }
    };
}
