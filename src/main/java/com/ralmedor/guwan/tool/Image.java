/*
 * Loads a bitmap on a worker thread and shows it in an ImageView through a Handler. An http source
 * is looked up in BitmapCache; on a miss getPicture downloads it, and the bitmap is cached only
 * when the download succeeds. Any other source is treated as a local file path and decoded
 * downsampled by compress. The worker posts the result as a Message, and the handler puts it into
 * the view stored in the shared imageView field, which holds the view from the latest call.
 */
package com.ralmedor.guwan.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.ralmedor.guwan.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Image {
    //拿到ImageView 这样才能显示图片
    private ImageView imageView;
    //异步加载的Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            /*
            *更新UI操作，设置图片
            */
            Bitmap bitmap = (Bitmap) msg.obj;
            // This runs on the Looper of the thread that built the Image, because the no-argument
            // Handler binds to it, and a null bitmap clears the view.
            imageView.setImageBitmap(bitmap);
        }
    };


    /*
    *获取图片来源之后在那个imaeview 显示*/
    public void showImageByThread(final ImageView imageview, final String src) {
        imageView = imageview;
        new Thread() {
            @Override
            public void run() {
                super.run();

                Bitmap bitmap;
                String prefixString = "http";
                Message message = Message.obtain();

                if (prefixString.equals(src.substring(0, 4))) {
                    //启用异步加载 请上网
                    //获取数字化之后的bitmap
                    BitmapCache bitmapCache = BitmapCache.getInstance();
                    if (bitmapCache.getBitmapByPath(src) == null) {
                        bitmap = getPicture(src);
                        // A failed download falls back to the launcher icon, which is not cached,
                        // so the next call for that source tries the download again.
                        if (bitmap == null) {
                            //默认图片
                            try (InputStream raw = imageview.getContext().getResources().openRawResource(R.drawable.ic_launcher)) {
                                bitmap = BitmapFactory.decodeStream(raw);
                            } catch (IOException e) {
                                bitmap = null;
                            }
                        } else {
                            bitmapCache.addBitmapToCache(src, bitmap);
                        }
                    } else {
                        bitmap = bitmapCache.getBitmapByPath(src);
                    }
                } else {
                    //压缩文件
                    bitmap = compress(src);
                }


                message.obj = bitmap;

                /*将bitmap 由handler 存在 message 中，更新ui*/

                Image.this.handler.sendMessage(message);
            }
        }.start();
    }

    /*
    * 返回图片的 bitmap，请求失败或响应码不是200时返回 null
    *
    */
    public static Bitmap getPicture(String src) {
        try {
            URL url = new URL(src);
            URLConnection connection = url.openConnection();
            HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.connect();
            // Any status other than HTTP_OK yields null. Connect and read each time out after 5
            // seconds.
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                httpURLConnection.disconnect();
                return null;
            }
            InputStream in = connection.getInputStream();
            // decodeStream returns null when the body is not a decodable image, so callers get
            // null in that case too.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            httpURLConnection.disconnect();
            return bitmap;
        } catch (MalformedURLException e) {

            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
    *压缩图片
    */
    public static Bitmap compress(String src) {
        //获取压缩之前的参数信息
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the size into options and decodes no pixels. If the file
        // can't be read the sizes stay at -1, and mult falls to 1.
        BitmapFactory.decodeFile(src, options);
        //获取图片原资源的真实尺寸
        int width = Math.min(options.outHeight, options.outWidth);
        //设置压缩后图片的多少倍数
        int mult;
        // Example: a 450 by 300 image has a short side of 300, giving mult 3. The decoder rounds
        // inSampleSize down to a power of two, so it samples by 2 and returns about 225 by 150.
        if (width > 100) {
            mult = (int) (width / 100f);
        } else {
            // Images whose short side is 100 px or less keep their size.
            mult = 1;
        }
        //恢复该有的参数信息 没有它会报 错
        options.inJustDecodeBounds = false;
        //对options 设置采样倍数
        options.inSampleSize = mult;
        return BitmapFactory.decodeFile(src, options);
    }
}
