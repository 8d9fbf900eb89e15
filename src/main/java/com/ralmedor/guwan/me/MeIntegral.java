/*
 * Shows the invite-friends screen: the current user id, invite counts and text fetched from the
 * server, and a share button that opens a Umeng share panel. onStart runs the fetch each time the
 * screen becomes visible. Only a successful response installs the share click listener, which
 * carries the share fields read from that response. The share outcome comes back through
 * shareListener, while onActivityResult, onSaveInstanceState and onDestroy pass the matching
 * lifecycle events to UMShareAPI.
 */
package com.ralmedor.guwan.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MeIntegral extends ActivityBase{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_integral);

        new Title().init(this).name("邀请好友");
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		((TextView) findViewById(R.id.user_id)).setText(Config.user_id + "");
		// The fetch sits in onStart rather than onCreate, so the counts refresh whenever the user
		// returns to this screen. A failed request is ignored and leaves the text as it was.
		OkHttpClientManager.getAsyn("/wenwan/invite/main", new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
			}

			@Override
			public void onResponse(String response) {
				JSONObject json;
				try {
					json = new JSONObject(response);
					// A code of -1 ends here with the fields unchanged and no new click listener,
					// so the share button does nothing unless an earlier fetch set one.
					if(json.getInt("code")==-1){
						return;
					}
					// Each getInt or getString throws JSONException on a missing key, which skips
					// every later line: fields already set keep their new text, and the share
					// listener is not installed.
					JSONObject data=json.getJSONObject("data");
					((TextView) findViewById(R.id.count)).setText(data.getInt("count")+"位");
					((TextView) findViewById(R.id.number)).setText(data.getInt("number")+"");
					((TextView) findViewById(R.id.desc)).setText(data.getString("desc"));
					((TextView) findViewById(R.id.desc_1)).setText(data.getString("desc_1"));
					((TextView) findViewById(R.id.desc_2)).setText(data.getString("desc_2"));
					((TextView) findViewById(R.id.desc_3)).setText(data.getString("desc_3"));
					((TextView) findViewById(R.id.desc_4)).setText(data.getString("desc_4"));

					// These are final locals so the click listener below captures the values from
					// this response; a later fetch replaces the listener with one holding fresh
					// values.
					final String shareImg=data.getString("share_img");
					final String shareUrl=data.getString("share_url");
					final String shareTitle=data.getString("share_title");
					final String shareDesc=data.getString("share_desc");

					findViewById(R.id.integral).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UMImage image = new UMImage(MeIntegral.this, shareImg);
							UMWeb web = new UMWeb(shareUrl);
							web.setTitle(shareTitle);//标题
							web.setThumb(image);  //缩略图
							web.setDescription(shareDesc);//描述

							// The panel lists the four platforms in this order, and the chosen
							// platform receives web, whose title, thumbnail and description came
							// from the response.
							new ShareAction(MeIntegral.this)
									.setDisplayList(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE)//显示平台及顺序
									.setCallback(shareListener)//回调监听器
									.withMedia(web)//分享内容设置
									.open();//打开
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}			}
		});

	}

	/**
	 * Created when the activity is constructed, so it is ready before any share button click. Each
	 * callback only shows a long toast, and onError appends the Throwable's message.
	 */
	private UMShareListener shareListener = new UMShareListener() {       //分享的回调监听器
		@Override
		public void onStart(SHARE_MEDIA platform) {
			Toast.makeText(MeIntegral.this, "分享中...", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			Toast.makeText(MeIntegral.this, "分享成功",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(MeIntegral.this, "失败" + t.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(MeIntegral.this, "分享取消，参与分享可获得相应福利哦！",
					Toast.LENGTH_LONG).show();
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result returned by the platform's app back to the Umeng SDK, which is how it
		// learns the share outcome and calls shareListener.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		UMShareAPI.get(this).release(); // Activity销毁时调用release()
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the Umeng SDK keep its share state in the same bundle when the activity is
		// recreated.
		UMShareAPI.get(this).onSaveInstanceState(outState);
	}
}
