/*
 * Posts the typed username and password to /wenwan/user/login asynchronously and shows a progress
 * bar until an answer or a failure arrives. On success it copies the user fields from the
 * response's data object into Config's static fields, which other screens read (Web sends
 * Config.WenWan as a header). It then writes the same values to the private "guwan" preferences
 * before finishing.
 */
package com.ralmedor.guwan.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login: keeps the user in Config and in the "guwan" preferences, then closes.
 */
public class Login extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        new Title().init(this).name("登录");

        // Final so the anonymous callbacks below can hide it when the request ends.
        final ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so the current field contents are sent; empty strings are sent
                // as they are.
                String username = ((EditText) findViewById(R.id.et_username)).getText().toString();
                String password = ((EditText) findViewById(R.id.et_password)).getText().toString();
                loading.setVisibility(View.VISIBLE);
                OkHttpClientManager.postAsyn("/wenwan/user/login", new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A transport failure hides the bar and shows a long toast; the screen
                        // stays open for another try.
                        loading.setVisibility(View.GONE);
                        Toast.makeText(Login.this, "网络未连接！", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            // Hidden before parsing, so a JSONException from a malformed answer
                            // still leaves the bar hidden.
                            loading.setVisibility(View.GONE);
                            JSONObject json = new JSONObject(response);
                            // Only code -1 counts as a refusal: its msg is shown and nothing is
                            // stored. Any other code goes on to read data; for example, code 0
                            // with a data object logs the user in.
                            if (json.getInt("code") == -1) {
                                Toast.makeText(Login.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                                return;
                            }
                            JSONObject data = json.getJSONObject("data");
                            // getInt and getString throw JSONException for a missing key. A
                            // partial data object stops at that key, leaving the earlier Config
                            // fields set and nothing written to preferences.
                            Config.user_id = data.getInt("user_id");
                            Config.username = data.getString("username");
                            Config.nikename = data.getString("nikename");
                            Config.headimg = data.getString("headimg");
                            Config.WenWan = data.getString("WenWan");
                            Config.invite = data.getString("invite");

                            // Stores the same six values under the same key names so they outlast
                            // the process; commit writes synchronously, so they are saved before
                            // finish closes the screen.
                            SharedPreferences.Editor editor = getSharedPreferences("guwan", MODE_PRIVATE).edit();
                            editor.putInt("user_id", Config.user_id);
                            editor.putString("username", Config.username);
                            editor.putString("nikename", Config.nikename);
                            editor.putString("headimg", Config.headimg);
                            editor.putString("WenWan", Config.WenWan);
                            editor.putString("invite", Config.invite);
                            editor.commit();
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("username", username),
                        new OkHttpClientManager.Param("password", password));
            }
        });
    }
}
