/*
 * Takes payment by Alipay, WeChat Pay or points for one order whose id and type come from the
 * caller. Each start fetches the amount and the state of the three methods from the server, labels
 * them and wires their rows. A tap on an enabled row calls selectType, which stores the choice in
 * select, and the pay button dispatches on select. Alipay runs on a worker thread and reports back
 * through mHandler on the main thread, WeChat Pay hands a request to the WeChat app and closes,
 * and points are charged by a server call.
 */
package com.ralmedor.guwan.audit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.me.MeAudit;
import com.ralmedor.guwan.me.MeFeedback;
import com.ralmedor.guwan.pay.alipay.AuthResult;
import com.ralmedor.guwan.pay.alipay.PayResult;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends ActivityBase {

    /**
     * Message codes that tell mHandler which kind of SDK result msg.obj carries.
     */
    private static final int SDK_AUTH_FLAG = 2;
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Order id from the caller, sent in both the options request and the points charge.
     */
    private String id;
    private String payType; // 1 鉴定

    /**
     * Check images of the three methods, indexed like select: 0 Alipay, 1 WeChat, 2 points.
     */
    private ImageView[] type;
    /**
     * Index into type and the pay switch. It starts at -1, so paying asks for a choice first.
     */
    private Integer select; // 0 支付宝 1 微信 2积分

    /**
     * Order data from the options response, kept for the later pay tap; these stay null until that
     * response is parsed.
     */
    private String aliOrderInfo;
    private JSONObject wxOrderInfo;

    /**
     * Reference to this activity, used as the Context inside anonymous callbacks.
     */
    private Pay pay;
    public ProgressBar loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_pay);

        new Title().init(this).name("支付");
        pay = this;

        type = new ImageView[3];
        type[0] = (ImageView) findViewById(R.id.alipay_img);
        type[1] = (ImageView) findViewById(R.id.wxpay_img);
        type[2] = (ImageView) findViewById(R.id.integral_img);
        // No method has been chosen yet.
        select = -1;

        final Intent intent = getIntent();
        id = intent.getStringExtra("id");
        payType = intent.getStringExtra("type");

         loading = (ProgressBar)findViewById(R.id.loading);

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
        // Runs on each start, so returning to this screen reloads the options.
        loading.setVisibility(View.VISIBLE);
       OkHttpClientManager.getAsyn("/wenwan/payment/main?app=2&type=" + payType + "&id=" + id, new OkHttpClientManager.StringCallback() {
           @Override
           public void onFailure(Request request, IOException e) {
               // A failed request only hides the spinner, and the method rows then have no
               // listener and cannot be chosen.
               loading.setVisibility(View.GONE);
           }
           @Override
           public void onResponse(String response) {
               try {
                   loading.setVisibility(View.GONE);
                   JSONObject json = new JSONObject(response);
                   // A code of -1 closes the screen after showing the server message.
                   if (json.getInt("code") == -1) {
                       Toast.makeText(pay,json.getString("msg"),Toast.LENGTH_LONG).show();
                       pay.finish();
                       return;
                   }
                   json = json.getJSONObject("data");

                   String amount = json.getString("amount");
                   ((TextView)findViewById(R.id.amout)).setText("￥" + amount + "元");

                   // getJSONObject and getString throw on a missing key, so parsing stops there
                   // and any method not yet wired has no listener.
                   JSONObject wxpay = json.getJSONObject("wxpay");
                   // A disabled method greys the label, and a tap shows the tip instead of
                   // selecting the method.
                   final Boolean wxEnabled = !wxpay.getBoolean("disabled");
                   final String wxTip = wxpay.getString("tip");
                   ((TextView)findViewById(R.id.wxpay_txt)).setText("微信" + wxTip);
                   wxOrderInfo = wxpay.getJSONObject("pay");
                   if (!wxEnabled) {
                       ((TextView)findViewById(R.id.wxpay_txt)).setTextColor(Color.parseColor("#dadada"));
                   }
                   findViewById(R.id.wxpay).setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           if (!wxEnabled){
                               Toast.makeText(pay,wxTip,Toast.LENGTH_LONG).show();
                           } else {
                               selectType(1);
                           }
                       }
                   });

                   JSONObject alipay = json.getJSONObject("alipay");
                   // Alipay's pay field is a ready order string, passed unchanged to PayTask.
                   aliOrderInfo = alipay.getString("pay");
                   final Boolean aliEnabled = !alipay.getBoolean("disabled");
                   final String aliTip = alipay.getString("tip");
                   ((TextView)findViewById(R.id.alipay_txt)).setText("支付宝" + aliTip);
                   if (!aliEnabled) {
                       ((TextView)findViewById(R.id.alipay_txt)).setTextColor(Color.parseColor("#dadada"));
                   }
                   findViewById(R.id.alipay).setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           if (!aliEnabled){
                               Toast.makeText(pay,aliTip,Toast.LENGTH_LONG).show();
                           } else {
                               selectType(0);
                           }
                       }
                   });

                   // For points, the pay field serves both as the label suffix and as the tip
                   // shown when the method is disabled.
                   JSONObject integral = json.getJSONObject("integral");
                   final Boolean integralEnabled = !integral.getBoolean("disabled");
                   final String integralPay = integral.getString("pay");
                   ((TextView)findViewById(R.id.integral_txt)).setText("积分" + integralPay);
                   if (!integralEnabled) {
                       ((TextView)findViewById(R.id.integral_txt)).setTextColor(Color.parseColor("#dadada"));
                   }
                   findViewById(R.id.integral).setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           if (!integralEnabled){
                               Toast.makeText(pay,integralPay,Toast.LENGTH_LONG).show();
                           } else {
                               selectType(2);
                           }
                       }
                   });
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       });

        // These listeners are set at once, before the response arrives. A tap before the options
        // load therefore finds select at -1 and asks the user to choose a method.
        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (select == -1) {
                    Toast.makeText(Pay.this,"请选择支付方式",Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (select.intValue()){
                    case 0:
                        alipay();
                        break;
                    case 1:
                        wxpay();
                        break;
                    case 2:
                        integral();
                        break;
                }
            }
        });

        // Opens the feedback screen on top, and this screen stays underneath.
        findViewById(R.id.pay_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(pay, MeFeedback.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Marks the chosen method and clears the others; for example, selectType(1) sets select to 1
     * and shows check_ok only on the WeChat image. An index outside 0 to 2 clears all three images
     * and leaves select as it was.
     */
    public void selectType(int i) {
        for (int j=0; j<3; j++) {
            if (i == j) {
                select = j;
                type[j].setImageResource(R.drawable.check_ok);
            }else {
                type[j].setImageResource(R.drawable.check_un);
            }
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only status 9000 counts as paid: MeAudit is opened with CLEAR_TOP and type
                    // "2", and this screen finishes. Any other status leaves the screen open for
                    // another try.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Intent intent = new Intent(pay, MeAudit.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("type","2");
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(pay, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // Authorization succeeds only when the status is 9000 and the result code is
                    // 200; both outcomes show the auth code.
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(pay,"授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()),Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(pay,"授权失败" + String.format("authCode:%s", authResult.getAuthCode()),Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    public void alipay() {
        final String orderInfo = aliOrderInfo;
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask.pay blocks until the Alipay flow ends, which is why it runs off the main
                // thread. The result string goes back through mHandler as SDK_PAY_FLAG.
                PayTask alipay = new PayTask(pay);
                String result = alipay.pay(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void wxpay() {
        try {
            // Every field comes from the wxpay.pay object of the options response. The appid
            // serves for the API, the registration and the request, while packageValue is fixed.
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, wxOrderInfo.getString("appid"), false);
            msgApi.registerApp(wxOrderInfo.getString("appid"));
            PayReq request = new PayReq();
            request.appId = wxOrderInfo.getString("appid");
            request.partnerId = wxOrderInfo.getString("partnerid");
            request.packageValue = "Sign=WXPay";
            request.nonceStr= wxOrderInfo.getString("noncestr");
            request.timeStamp= wxOrderInfo.getString("timestamp");
            request.sign= wxOrderInfo.getString("sign");
            request.prepayId = wxOrderInfo.getString("prepayid");
            msgApi.sendReq(request);
            // The screen closes right after the request is handed over, so no WeChat result is
            // handled here. A missing key instead logs the error and keeps the screen open.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void integral() {
        // The points charge runs on the server: a code of -1 shows its message and keeps the
        // screen, and any other code is taken as paid.
        OkHttpClientManager.getAsyn("/wenwan/payment/integral?id=" + id, new OkHttpClientManager.StringCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == -1) {
                        Toast.makeText(pay,json.getString("msg"),Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(pay,"支付成功！",Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(pay, MeAudit.class);
                    intent.putExtra("type","2");
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }
}
