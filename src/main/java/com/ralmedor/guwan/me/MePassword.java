/*
 * Lets the user change their password. The button handler checks the old, new and confirm fields
 * in that order and stops at the first failing rule with a toast. Only input that passes all four
 * checks is posted to the server, with the progress bar shown until a reply or failure. A code of
 * -1 shows the server's msg and keeps the screen open; any other code shows success and closes it.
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
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MePassword extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_password);


        new Title().init(this).name("修改密码");

        findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password=((EditText) findViewById(R.id.et_password)).getText().toString();
                String newPassword=((EditText) findViewById(R.id.et_new_password)).getText().toString();
                String okPassword=((EditText) findViewById(R.id.et_ok_password)).getText().toString();
                // Lengths are counted on the raw text with no trimming, so six spaces pass.
                // Example: an old password of "abc" fails here even when the other two fields are
                // valid.
                if(password.length()<6){
                    Toast.makeText(MePassword.this, "旧密码不能小于6位", Toast.LENGTH_LONG).show();
                    return;
                }
                if(newPassword.length()<6){
                    Toast.makeText(MePassword.this, "新密码不能小于6位", Toast.LENGTH_LONG).show();
                    return;
                }
                if(okPassword.length()<6){
                    Toast.makeText(MePassword.this, "确认密码不能小于6位", Toast.LENGTH_LONG).show();
                    return;
                }
                // This comparison runs only after all three lengths pass; "123456" and "1234567"
                // reach it and are rejected here.
                if(!newPassword.equals(okPassword)){
                    Toast.makeText(MePassword.this, "新密码与确认密码不一致", Toast.LENGTH_LONG).show();
                    return;
                }
                final ProgressBar loading=(ProgressBar)findViewById(R.id.loading);
                loading.setVisibility(View.VISIBLE);
                // The three values are sent as parameters named password, new and ok. The confirm
                // value goes along even though it was already matched on the device.
                OkHttpClientManager.postAsyn("/wenwan/me/password", new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(String response) {
                        JSONObject json = null;
                        try {
                            // The spinner is hidden before parsing so a malformed reply still
                            // clears it; a parse error then leaves the screen open with no toast.
                            loading.setVisibility(View.GONE);
                            json = new JSONObject(response);
                            // Only -1 counts as failure; any other code counts as success and
                            // closes the screen.
                            if (json.getInt("code") == -1){
                                Toast.makeText(MePassword.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(MePassword.this, "密码修改成功！", Toast.LENGTH_LONG).show();
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                        new OkHttpClientManager.Param("password",password),
                        new OkHttpClientManager.Param("new",newPassword),
                        new OkHttpClientManager.Param("ok",okPassword)
                        );
            }
        });

    }
}
