// Stand-in for the Umeng share SDK's UMImage, written for this project.
package com.umeng.socialize.media;

import android.content.Context;

/** An image to share, by URL or by drawable resource. */
public class UMImage {

    private final String url;

    public UMImage(Context context, int resId) {
        this.url = "android.resource://" + context.getPackageName() + "/" + resId;
    }

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
