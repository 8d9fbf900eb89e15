// Stand-in for the Umeng common SDK's UMSLEnvelopeBuild, written for this project.
package com.umeng.commonsdk.stateless;

import android.content.Context;

/** Only its context field is read by the app; no analytics SDK sets it here, so it stays null. */
public class UMSLEnvelopeBuild {
    public static Context mContext;
}
