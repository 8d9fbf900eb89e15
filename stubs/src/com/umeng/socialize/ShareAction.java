// Stand-in for the Umeng share SDK's ShareAction, written for this project.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Shares a web page (title, description and URL) or an image (its URL) as text through Android's
 * own share sheet. Once the sheet is up, the callback hears onStart and onResult for the first
 * listed platform; if it cannot be opened, onError.
 */
public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
    private UMShareListener callback;
    private String subject;
    private String text = "";

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        platforms = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        callback = listener;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        subject = web.getTitle();
        StringBuilder body = new StringBuilder();
        for (String part : new String[] {web.getTitle(), web.getDescription(), web.getUrl()}) {
            if (part != null && !part.isEmpty()) {
                body.append(body.length() > 0 ? "\n" : "").append(part);
            }
        }
        text = body.toString();
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        subject = null;
        text = image.getUrl();
        return this;
    }

    public void open() {
        SHARE_MEDIA platform = platforms.length > 0 ? platforms[0] : null;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(send, "分享到"));
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onError(platform, e);
            }
            return;
        }
        if (callback != null) {
            callback.onStart(platform);
            callback.onResult(platform);
        }
    }
}
