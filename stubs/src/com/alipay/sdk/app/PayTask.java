// Stand-in for the Alipay SDK's PayTask, written for this project.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * A billing stand-in. There is no payment service here, so every order stays unpaid: pay()
 * answers resultStatus 6001 (cancelled), and only 9000 would mean paid.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Returns this fixed answer at once, where the real SDK blocks until its payment screen
     * closes.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};result={};memo={没有支付服务，未付款}";
    }
}
