/*
 * Daily sign-in screen. onCreate asks the server whether the user has signed in, and for any
 * answer other than "no" it hides the card front and sets isSign. Tapping card_item2 always sends
 * the sign-in request, and its reply shows the server's msg, hides the card front and sets isSign.
 * isSign is shared between the two callbacks and only changes which toasts appear.
 */
package com.ralmedor.guwan.me;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MeSignIn extends ActivityBase {


    /**
     * Starts false and only ever becomes true. It is read when the sign-in reply arrives, not when
     * the card is tapped, so a tap answered before the status reply sees false.
     */
    Boolean isSign=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sign_in);

        //判断是否签到
        OkHttpClientManager.getAsyn("/wenwan/integral/is_sign_in", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    JSONObject data=json.getJSONObject("data");
                    String msg=data.getString("msg");
                    // Only the exact text "no" means not signed in; any other msg, including an
                    // empty one, counts as signed in.
                    if(!"no".equals(msg)){
                        findViewById(R.id.main_fl_card_front).setVisibility(View.GONE);
                        isSign=true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.card_item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OkHttpClientManager.getAsyn("/wenwan/integral/sign_in", new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(String response) {
                        // There is no early return, so when already signed in this toast is
                        // followed by the server's own msg toast.
                        if(isSign){
                            Toast.makeText(MeSignIn.this, "今日已签到！", Toast.LENGTH_LONG).show();
                        }
                        JSONObject json;
                        try {
                            json = new JSONObject(response);
                            JSONObject data=json.getJSONObject("data");
                            String msg=data.getString("msg");
                            Toast.makeText(MeSignIn.this, msg, Toast.LENGTH_LONG).show();
                            // Hidden after every parsed reply, whatever msg says.
                            findViewById(R.id.main_fl_card_front).setVisibility(View.GONE);
                            isSign=true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
