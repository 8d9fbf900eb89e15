/*
 * Settings screen with four actions: logout, update check, about page and password change. The
 * listeners are set in onStart, so they are reattached each time the screen becomes visible,
 * replacing the previous ones. Logout clears the login both in the "guwan" SharedPreferences and
 * in the static Config fields, which screens such as MeIntegral read directly. The update check
 * compares a server version string against the installed version code.
 */
package com.ralmedor.guwan.me;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.ralmedor.guwan.web.Web;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONObject;

public class MeSetting extends ActivityBase {

    /**
     * Holds this activity so the anonymous listeners and dialog callbacks can pass it as a
     * Context. It is set in onCreate, before onStart attaches any listener.
     */
    MeSetting meSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_setting);
        meSetting = this;

        new Title().init(this).name("设置");

    }

    @Override
    protected void onStart() {
        super.onStart();

        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CommomDialog(meSetting, R.style.dialog, "确定退出？",
                        new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                // A cancel does nothing here; only a confirm clears the login.
                                if (confirm) {
                                    // commit() writes synchronously, so the cleared login is
                                    // saved before the screen finishes.
                                    SharedPreferences pref = getSharedPreferences("guwan", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    // user_id 0 and empty strings are the values stored for a
                                    // logged-out user.
                                    editor.putInt("user_id", 0);
                                    editor.putString("username", "");
                                    editor.putString("nikename", "");
                                    editor.putString("headimg", "");
                                    editor.putString("WenWan", "");
                                    editor.commit();

                                    // The static copies are reset too, since other screens read
                                    // them directly. nikename gets a prompt text for display,
                                    // while the stored value stays empty.
                                    Config.WenWan = "";
                                    Config.username = "";
                                    Config.nikename = "请登录或注册";
                                    Config.user_id = 0;
                                    dialog.dismiss();
                                    // Signs the user out of Umeng analytics, then calls msg() on
                                    // the static Home.home instance before closing.
                                    MobclickAgent.onProfileSignOff();
                                    Home.home.msg();
                                    finish();
                                }
                            }
                        }).setTitle("提示").show();
            }
        });

        findViewById(R.id.updata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OkHttpClientManager.getAsyn("/wenwan/index/isNewApp", new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(String response) {
                        JSONObject json;
                        // Every exception is swallowed, including a missing data, version or down
                        // key, so a bad reply shows no prompt or toast; a network failure is also
                        // silent.
                        try {
                            json = new JSONObject(response);
                            JSONObject data = json.getJSONObject("data");
                            String version = data.getString("version");
                            // Any difference triggers the prompt, not only a newer server version.
                            // Example: a local version code of 11 becomes "11", so a server
                            // version of "12" opens the dialog and "11" shows the up-to-date
                            // toast.
                            if (!version.equals(Config.getVersionCode(meSetting.getBaseContext())+"")) {
                                // Read only when an update is offered, and final so the dialog
                                // callback can capture it.
                                final String down=data.getString("down");
                                new CommomDialog(meSetting, R.style.dialog, "发现新版本，去下载？",
                                        new CommomDialog.OnCloseListener() {
                                            @Override
                                            public void onClick(Dialog dialog, boolean confirm) {
                                                if (confirm) {
                                                    // The download link is handed to whatever app
                                                    // handles ACTION_VIEW for that URI.
                                                    Uri uri = Uri.parse(down);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(intent);
                                                    dialog.dismiss();
                                                }
                                            }
                                        }).setTitle("提示").show();
                            }else{
                                Toast.makeText(meSetting, "已经是最新版本！", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        });

        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the server's about page inside Web with a fixed title.
                Intent intent = new Intent(meSetting, Web.class);
                intent.putExtra("href", Config.server + "/wenwan/me/about");
                intent.putExtra("title", "联系我们");
                startActivity(intent);
            }
        });

        findViewById(R.id.password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(meSetting, MePassword.class);
                startActivity(intent);
            }
        });
    }
}
