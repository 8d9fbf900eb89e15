/*
 * Submits an invite code for the current user. The handler rejects an empty field, URL-encodes the
 * code into the query string of a GET request, and shows the progress bar until a reply or
 * failure. A code of -1 shows the server's msg and keeps the screen open so the user can retry;
 * any other code shows success and closes it.
 */
package com.ralmedor.guwan.me;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MePutIntegral extends ActivityBase{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_put_integral);

		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String invite=((EditText) findViewById(R.id.et_invite)).getText().toString();
				// Only the empty string is rejected; whitespace-only input passes and is sent
				// encoded.
				if(invite.equals(""))
				{
					Toast.makeText(MePutIntegral.this, "邀请码不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				// 邀请码作为查询参数需要编码
				String encodedInvite;
				try {
					// Example: "a b&c" becomes "a+b%26c", so the & cannot start a new query
					// parameter. The catch keeps the raw text, but UTF-8 is always available on
					// Android.
					encodedInvite = URLEncoder.encode(invite, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					encodedInvite = invite;
				}
				final ProgressBar loading=((ProgressBar) findViewById(R.id.loading));
				loading.setVisibility(View.VISIBLE);
				OkHttpClientManager.getAsyn("/wenwan/me/put_integral?invite=" + encodedInvite, new OkHttpClientManager.StringCallback() {
					@Override
					public void onFailure(Request request, IOException e) {
						loading.setVisibility(View.GONE);
					}

					@Override
					public void onResponse(String response) {
						JSONObject json = null;
						try {
							// Hidden first so a malformed reply still clears the spinner.
							loading.setVisibility(View.GONE);
							json = new JSONObject(response);
							if (json.getInt("code") == -1){
								Toast.makeText(MePutIntegral.this, json.getString("msg"), Toast.LENGTH_LONG).show();
								return;
							}
							Toast.makeText(MePutIntegral.this, "邀请码填写成功！", Toast.LENGTH_LONG).show();
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
}
