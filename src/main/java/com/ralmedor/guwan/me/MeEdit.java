/*
 * Lets the signed-in user change a nickname and avatar and saves both to the server. onCreate
 * marks that no avatar is pending and asks for storage write permission; onStart fills the form
 * from Config and wires the avatar row and the save button. Tapping the avatar fixes a timestamped
 * file path, picks an image from the gallery and passes it to the system crop screen, which writes
 * a 320 by 320 PNG to that path. Saving validates the nickname and posts it with or without that
 * file; callback then stores the server's reply in Config and SharedPreferences.
 */
package com.ralmedor.guwan.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Image;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MeEdit extends ActivityBase {

    /* 请求识别码 */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 10002;
    private static final int PICK_ACTIVITY_REQUEST_CODE = 10003;
    private static final int CROP_ACTIVITY_REQUEST_CODE = 10008;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 10010;
    EditText editText;
    /**
     * Request codes matched in onActivityResult: the gallery's result starts the crop, and the
     * crop's result updates the preview.
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
    /**
     * 相册选择图片
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    /**
     * 剪裁图片
     */
    private static final int PHOTO_REQUEST_CUT = 3;
    private ImageView iv_photo;
    private String imageName;
    /**
     * Folder for the cropped avatar; showCamera sets it and initFile needs it.
     */
    private String storePath;
    /**
     * Used as the Context inside the anonymous listeners and callbacks below.
     */
    protected MeEdit meEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_edit);

        // An empty imageName means no new avatar. showCamera names the file the crop writes to, and
        // a save uploads it only once the crop has produced it.
        imageName = "";

        meEdit = this;

        new Title().init(this).name("个人信息");

        // The request is made only when the permission is not already granted; the answer arrives
        // in onRequestPermissionsResult.
        permission();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, including the return from the gallery and crop screens, so the
        // nickname field is reset from Config each time.
        iv_photo = (ImageView) findViewById(R.id.iv_headimg);
        //加载头像
        new Image().showImageByThread(iv_photo, Config.headimg);

        //昵称
        editText = (EditText) findViewById(R.id.tv_nikename);
        editText.setText(Config.nikename);
        //id
        ((TextView) findViewById(R.id.tv_userid)).setText(Config.user_id + "");

        //邀请码
        ((TextView) findViewById(R.id.tv_invite)).setText(Config.invite);

        findViewById(R.id.re_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCamera();
            }
        });

        //保存更新
        findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A blank nickname stops here, before the spinner appears.
                if ("".equals(editText.getText().toString())) {
                    Toast.makeText(meEdit, "昵称不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                // length() counts the characters in the field, so a 7-character nickname is
                // rejected while 6 characters pass.
                if (editText.length() > 6) {
                    Toast.makeText(meEdit, "昵称不能大于6位", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    //Loading
                    final ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
                    loading.setVisibility(View.VISIBLE);

                    // The file check covers a path fixed by showCamera whose crop never wrote the
                    // file; in that case the nickname is sent alone.
                    if (imageName.equals("") || !new File(imageName).exists()) {
                        //提交，无头像更新
                        OkHttpClientManager.postAsyn("/wenwan/me/edit", new OkHttpClientManager.StringCallback() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                // Only the failure path hides the spinner here; when a reply
                                // arrives, callback hides it.
                                loading.setVisibility(View.GONE);
                                Toast.makeText(meEdit, "网络未连接！", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onResponse(String response) {
                                callback(response);
                            }
                        }, new OkHttpClientManager.Param("nikename", editText.getText() + ""));
                    } else {
                        //提交，有头像更新
                        File[] files = new File[]{new File(imageName)};
                        // The file is sent under the form key headimg, alongside the nickname
                        // parameter.
                        String[] fileKeys = new String[]{"headimg"};

                        OkHttpClientManager.postAsyn("/wenwan/me/edit", new OkHttpClientManager.StringCallback() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                loading.setVisibility(View.GONE);
                                Toast.makeText(meEdit, "网络未连接！", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onResponse(String response) {
                                callback(response);
                            }
                        }, files, fileKeys, new OkHttpClientManager.Param("nikename", editText.getText() + ""));
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * 回调
     *
     * @param response
     */
    private void callback(String response) {
        // The spinner is hidden first, so it goes away even when the reply fails to parse.
        try {
            //取消转圈
            ((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);

            // data and headimg are read before Config is touched. A reply missing either throws
            // JSONException, which leaves Config and the stored settings unchanged and shows no
            // dialog.
            JSONObject jomain = new JSONObject(response);

            String msg = "";
            //判断code
            if (jomain.getInt("code") == -1) {
                //提示错误
                msg = jomain.getString("msg");

            } else {
                //修改成功
                JSONObject data = jomain.getJSONObject("data");

                //获取头像
                String headimg = data.getString("headimg");

                //回调
                Config.nikename = editText.getText().toString();
                Config.headimg = headimg;

                //记录session
                SharedPreferences settings = getSharedPreferences("guwan", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("nikename", editText.getText().toString());
                editor.putString("headimg", headimg);
                // commit writes synchronously, so the new nickname and headimg are in the guwan
                // preferences before the dialog appears.
                editor.commit();

                msg = "修改成功！";
            }
            //弹出提示
            new CommomDialog(meEdit, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        dialog.dismiss();
                    }
                }
            }).setTitle("提示").show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择照片
     */
    private void showCamera() {
        // The avatar comes from a gallery pick rather than from the camera.
        storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wenwan";

        // imageName is fixed before any image is chosen. For example, 12 March at 15:45:30.123
        // gives 0312154530123.png under storePath. The file exists only once the crop writes it.
        imageName = storePath + "/" + getNowTime() + ".png";

        // initFile reads storePath, so it must follow the assignment above.
        initFile();

        Intent getAlbum = new Intent(Intent.ACTION_PICK, null);
        getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(getAlbum, PHOTO_REQUEST_GALLERY);
    }

    /**
     * 以当前时间为路径名
     *
     * @return 当前时间 - 名字
     */
    @SuppressLint("SimpleDateFormat")
    private String getNowTime() {
        Date date = new Date(System.currentTimeMillis());
        // SS is the millisecond field with at least two digits, so names run 12 or 13 digits long;
        // 7 ms, for example, ends the name in 07.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSS");

        return dateFormat.format(date);
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("SdCardPath")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call is made only on success.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_TAKEPHOTO: // 拍照修改头像
                    File tempFile = new File(imageName);
                    // The photo case reads the image from the imageName path itself; no Intent
                    // data is used.
                    startPhotoZoom(Uri.fromFile(tempFile), 320);
                    break;

                case PHOTO_REQUEST_GALLERY: // 本地相册修改头像
                    // The gallery returns the chosen image as a Uri in data; a null data is
                    // ignored and no crop starts.
                    if (data != null) {
                        startPhotoZoom(data.getData(), 320);
                    }
                    break;
                case PHOTO_REQUEST_CUT: // 剪裁完成
                    // The crop wrote its image to imageName through the output extra, so the
                    // preview loads from that path.
                    new Image().showImageByThread(iv_photo, imageName);
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 剪裁图片
     */
    @SuppressLint("SdCardPath")
    private void startPhotoZoom(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // aspectX,aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        // A 1:1 aspect with outputX and outputY both equal to size gives a square, 320 by 320 for
        // the calls above.
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // With return-data false and an output Uri, the cropped image is written to the imageName
        // file instead of being returned in the result Intent.
        intent.putExtra("return-data", false);// 不返回图片数据
        intent.putExtra("output", Uri.fromFile(new File(imageName)));// 直接输出图像
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());// 返回格式
        intent.putExtra("noFaceDetection", true); // 关闭人脸识别

        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * 创建文件夹
     */
    public void initFile() {
        // storePath is null until showCamera runs, so this is only called after it.
        File folder = new File(storePath);
        //if directory doesn't exists, create it
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    private void permission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {

            // A denial calls permission() again, which re-requests because the permission is still
            // not granted.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //未授权时再次申请
                permission();
                return;
            }
        }
    }

    private void showMessageOKCancel() {
        // The dialog's only button finishes this activity.
        new AlertDialog.Builder(meEdit)
                .setMessage("\u5fc5\u987b\u6388\u4e88\u50a8\u5b58\u7a7a\u95f4\u7684\u6743\u9650\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

}
