// Stand-in for the Umeng share SDK's UMShareAPI, written for this project.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * ShareAction hands its content to Android's share sheet, which gives nothing back and keeps no
 * state, so these calls have nothing to do.
 */
public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
