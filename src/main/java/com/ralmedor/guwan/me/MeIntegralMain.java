/*
 * Shows the user's points total and links out to related screens. onCreate wires five buttons. Two
 * go through bindClick, which picks between a web page and an activity by the link text, and three
 * go through bindHomeClick, which reopens Home on a given page. It then fetches the points total,
 * showing the progress bar until the request succeeds or fails.
 */
package com.ralmedor.guwan.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.ralmedor.guwan.web.Web;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MeIntegralMain extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_integral_main);
        new Title().init(this).name("我的积分");

		// Whether this opens in Web depends on Config.server starting with "http". The next line
		// is a class name whose first four characters, "com.", send it down the Class.forName
		// path.
		bindClick(R.id.integral_deailt,Config.server + "/wenwan/integral/main");
		bindClick(R.id.sign_mission,"com.ralmedor.guwan.me.MeSignIn");

		bindHomeClick(R.id.audit_goods,2);
		// comment and share both open Home on page 0, while audit_goods opens page 2.
		bindHomeClick(R.id.comment,0);
		bindHomeClick(R.id.share,0);

		final ProgressBar loading=(ProgressBar)findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		OkHttpClientManager.getAsyn("/wenwan/integral/tongji", new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				loading.setVisibility(View.GONE);
			}

			@Override
			public void onResponse(String response) {
				// Hidden before parsing so a malformed response still clears the spinner.
				loading.setVisibility(View.GONE);
				JSONObject json= null;
				try {
					json = new JSONObject(response);
					JSONObject data=json.getJSONObject("data");
					String integral=data.getString("integral");
					((TextView)findViewById(R.id.integral)).setText(integral);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}
	/**
	 * An empty href leaves the view without a listener. Any other href needs at least four
	 * characters, since the click handler reads substring(0,4).
	 */
	protected void bindClick(int id,final String href){
		if("".equals(href)){
			return;
		}
		View view=findViewById(id);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("http".equals(href.substring(0,4))){
					Intent intent=new Intent(MeIntegralMain.this,Web.class);
					intent.putExtra("href",href);
					startActivity(intent);
				}else{
					try {
						// href must be a fully qualified class name; an unknown name is swallowed
						// and the tap does nothing.
						Intent intent=new Intent(MeIntegralMain.this,Class.forName(href));
						startActivity(intent);
					} catch (ClassNotFoundException e) {
					}
				}
			}
		});
	}

	/**
	 * index is passed to Home as the "page" extra, so one helper serves every button that returns
	 * to a Home page.
	 */
	protected void bindHomeClick(int id, final int index){
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MeIntegralMain.this,Home.class);
				intent.putExtra("page",index);
				startActivity(intent);
			}
		});

	}
}
