/*
 * Shows a certificate image fetched from the server by the id passed in the starting Intent. It
 * offers to save the image to a folder on external storage or to share it through Umeng's share
 * panel. onCreate reads the id; onStart, which runs after it, builds the image address, starts the
 * load and wires the save and share buttons. The share callbacks report progress as toasts.
 */
package com.ralmedor.guwan.me;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.BitmapCache;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.IOException;

public class MeCert extends ActivityBase {

    /**
     * Read once in onCreate; every address built in onStart depends on it.
     */
    protected String id;
    protected String imgSrc;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_cert);
        id = getIntent().getStringExtra("id");
        new Title().init(this).name("我的证书");
    }

    @Override
    protected void onStart() {
        super.onStart();
        final ImageView imageView = (ImageView) findViewById(R.id.cert);

        // The same string serves as the cache key checked below, the image load source and the
        // download source, so all three refer to one resource.
        imgSrc = Config.server + "/wenwan/cert/main?id=" + id + "&.png";
        final String localSrc = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wenwan";

        // The wait notice appears only when the bitmap cache holds nothing under this address yet.
        if (BitmapCache.getInstance().getBitmapByPath(imgSrc) == null) {
            Toast.makeText(MeCert.this, "证书加载中请稍后！", Toast.LENGTH_SHORT).show();
        }
        new Image().showImageByThread(imageView, imgSrc);

        //保存
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder is created before the download starts so that the target directory
                // exists.
                initFile(localSrc);
                Toast.makeText(MeCert.this, "证书保存中！", Toast.LENGTH_LONG).show();
                //异步请求
                OkHttpClientManager.downloadAsyn(imgSrc, localSrc, new OkHttpClientManager.StringCallback() {
                    // Both download callbacks only report by toast; nothing on screen changes.
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Toast.makeText(MeCert.this, "证书保存失败，请稍后再试！", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(MeCert.this, "恭喜您，证书保存成功！", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        //分享
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared address is built without the '&.png' suffix, so it is a different
                // string from imgSrc.
                UMImage image = new UMImage(MeCert.this, Config.server + "/wenwan/cert/main?id=" + id); //网络图片

                //分享
                new ShareAction(MeCert.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                        .setCallback(shareListener)
                        .withMedia(image)
                        .open();
            }
        });
    }


    /**
     * 创建文件夹
     */
    public void initFile(String localSrc) {
        // An existing folder is left as it is; mkdirs also creates any missing parent folders.
        File folder = new File(localSrc);
        //if directory doesn't exists, create it
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Umeng 分享监听
     */
    private UMShareListener shareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Toast.makeText(MeCert.this, "分享中，请稍等", Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(MeCert.this, "分享成功", Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The error's message is appended to the text, so a Throwable without a message shows
            // 失败null.
            Toast.makeText(MeCert.this, "失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(MeCert.this, "分享取消", Toast.LENGTH_LONG).show();
        }
    };
}
