/*
 * Lets the user build an appraisal request for one collectible category, then posts it to the
 * server in one multipart call. The request holds up to nine photos picked or shot through the
 * ImagePicker library, a name, a size, a note and one of two types. onCreate sets up the shared
 * ImagePicker and the photo grid, and onStart fills the category header and wires the buttons.
 * onItemClick and onActivityResult keep selImageList and the adapter in step, while the upload
 * guard isUp and the static audit reference are shared by click handlers and network callbacks. A
 * successful upload hands the returned id to Pay and closes this screen.
 */
package com.ralmedor.guwan.audit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.audit.adapter.ImagePickerAdapter;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.RoundImageView;
import com.ralmedor.guwan.tool.Title;
import com.ralmedor.guwan.tool.widget.GlideImageLoader;
import com.ralmedor.guwan.tool.widget.SelectDialog;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Audit extends ActivityBase implements ImagePickerAdapter.OnRecyclerViewItemClickListener {

    private ImagePickerAdapter adapter;
    /**
     * Photos currently chosen, in grid order. The adapter is built on this same list and is handed
     * it again after every change, and its size decides whether the upload may start.
     */
    private ArrayList<ImageItem> selImageList;
    /**
     * Upper bound on photos. It sets the picker limit and the adapter size, and before each new
     * pick the limit becomes this value minus the current count.
     */
    private int maxImgCount = 9;
    /**
     * Position the adapter reports for the add tile, told apart from real photo positions in
     * onItemClick.
     */
    public static final int IMAGE_ITEM_ADD = -1;
    public static final int REQUEST_CODE_SELECT = 100;
    public static final int REQUEST_CODE_PREVIEW = 101;
    /**
     * Set to the running instance in onCreate and used as the Context for toasts and the Pay
     * intent inside callbacks.
     */
    public static Audit audit;
    /**
     * Last list returned by the picker or preview screen, kept only until it is copied into
     * selImageList.
     */
    ArrayList<ImageItem> images = null;

    /**
     * True while an upload is in flight, so a second tap on the button is refused until a callback
     * resets it.
     */
    private Boolean isUp = false;
    /**
     * Chosen appraisal type, "1" or "2", switched by the two option rows and sent as the type
     * field.
     */
    private String type = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_up);
        audit = this;
        new Title().init(this).name("鉴定");
        // The picker is a shared singleton, so its settings are applied here before any grid tap
        // can open it.
        initImagePicker();
        initWidget();

    }
    // 初始化图片选择器
    private void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(false);        //是否允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        // The starting limit equals the maximum; onItemClick narrows it to the remaining room
        // before each pick.
        imagePicker.setSelectLimit(maxImgCount);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度。单位像素
    }
    private void initWidget() {
        RecyclerView recyclerView =  (RecyclerView) findViewById(R.id.recyclerView);
        selImageList = new ArrayList<>();
        // The adapter receives the same list object, so later changes go through selImageList and
        // then setImages.
        adapter = new ImagePickerAdapter(this, selImageList, maxImgCount);
        adapter.setOnItemClickListener(this);
        // Four photos per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the header is refilled and every listener is set again, each
        // replacing the previous one.
        final Intent intent = getIntent();
        // kind is the tile index from Kind, 0 to 7, with 1 as the default when the extra is
        // absent. It indexes both arrays below and is also sent with the upload.
        final Integer kind = intent.getIntExtra("kind",1);
        String[] kind_name = {"陶瓷","玉器","书画","铜器","钱币","木器","杂项","邮币"};

        RoundImageView kind_img = (RoundImageView)findViewById(R.id.kind_img);
        int img[] = { R.drawable.kind_1, R.drawable.kind_2, R.drawable.kind_3, R.drawable.kind_4,
                R.drawable.kind_5, R.drawable.kind_6, R.drawable.kind_7, R.drawable.kind_8 };
        // The image and name arrays share their order, so kind 2 shows kind_3 together with 书画.
        kind_img.setImageResource(img[kind]);

        TextView kind_char = (TextView)findViewById(R.id.kind_name);
        kind_char.setText(kind_name[kind]);

        findViewById(R.id.type1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two rows act as a radio pair: each sets type and swaps the check images of
                // both.
                type = "1";
                ((ImageView)findViewById(R.id.type1_img)).setImageResource(R.drawable.check_ok);
                ((ImageView)findViewById(R.id.type2_img)).setImageResource(R.drawable.check_un);
            }
        });

        findViewById(R.id.type2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = "2";
                ((ImageView)findViewById(R.id.type1_img)).setImageResource(R.drawable.check_un);
                ((ImageView)findViewById(R.id.type2_img)).setImageResource(R.drawable.check_ok);
            }
        });

        final Button sub = (Button) findViewById(R.id.btn_up);
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: upload in progress, fewer than three photos, empty name,
                // empty note. The first failure shows a toast and nothing is sent; size may be
                // left empty.
                if (isUp) {
                    Toast.makeText(audit,"上传中，请稍后。",Toast.LENGTH_LONG).show();
                    return;
                }
                final Integer count = selImageList.size();
                if (count < 3) {
                    Toast.makeText(audit,"请至少上传3张图片",Toast.LENGTH_LONG).show();
                    return;
                }
                String name = ((EditText) findViewById(R.id.goods_name)).getText().toString();
                String size = ((EditText) findViewById(R.id.et_size)).getText().toString();
                String note = ((EditText) findViewById(R.id.et_note)).getText().toString();
                if ("".equals(name)){
                    Toast.makeText(audit,"藏品名称不能为空",Toast.LENGTH_LONG).show();
                    return;
                }
                if ("".equals(note)){
                    Toast.makeText(audit,"藏品描述不能为空",Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Builds parallel arrays in which image[i] is the file for photo i and ext[i]
                    // is its part name (file0, file1 and so on); both go together to postAsyn.
                    File[] image = new File[count];
                    String[] ext = new String[count];
                    for (int i=0; i< count; i++) {
                        String path = selImageList.get(i).path;
                        // Drops everything up to the first colon, so "file:/sdcard/a.jpg" gives
                        // "/sdcard/a.jpg". A path with no colon is kept whole, because indexOf
                        // gives -1 and the cut starts at 0.
                        String filePath = path.substring(path.indexOf(":")+1,path.length());
                        image[i] = new File(filePath);
                        ext[i] = "file" + i;
                    }
                    // The busy state is set only after the files are built, so an exception while
                    // building leaves the button usable.
                    final ProgressBar loading = (ProgressBar)findViewById(R.id.loading);
                    loading.setVisibility(View.VISIBLE);
                    isUp = true;
                    sub.setText("上传中...");
                    // Multipart POST with the photos plus name, size, note, type and kind as form
                    // fields; both callbacks below undo the busy state.
                    OkHttpClientManager.postAsyn("/wenwan/upload/main", new OkHttpClientManager.StringCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // Any transport failure is shown as no network, and the label and
                            // guard are restored so the user can retry.
                            Toast.makeText(audit,"网络未连接！",Toast.LENGTH_LONG).show();
                            loading.setVisibility(View.GONE);
                            isUp = false;
                            sub.setText("鉴定");
                        }
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The guard is cleared before parsing, so a retry is possible
                                // whatever the response holds.
                                isUp = false;
                                sub.setText("上传成功");
                                loading.setVisibility(View.GONE);
                                JSONObject json = new JSONObject(response);
                                // code -1 means the server rejected the upload: its msg is shown,
                                // the button reads 鉴定 again and the screen stays open.
                                if (json.getInt("code") == -1) {
                                    Toast.makeText(audit, json.getString("msg"), Toast.LENGTH_LONG).show();
                                    sub.setText("鉴定");
                                    return;
                                }
                                // On success, data carries the new record id, which Pay receives
                                // together with type "1". This screen then finishes, so back does
                                // not return to the filled form.
                                Intent intent = new Intent(audit, Pay.class);
                                intent.putExtra("id",json.getString("data"));
                                intent.putExtra("type","1");
                                startActivity(intent);
                                finish();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    },image,ext, new OkHttpClientManager.Param("name",name),
                            new OkHttpClientManager.Param("size",size),
                            new OkHttpClientManager.Param("note",note),
                            new OkHttpClientManager.Param("type",type),
                            new OkHttpClientManager.Param("kind",kind+""));
                } catch (Exception e) {
                }
            }
        });
    }


    public void selectType(){
    }
    /**
     * Shows the two-choice sheet unless the activity is finishing, and returns the dialog either
     * way.
     */
    private SelectDialog showDialog(SelectDialog.SelectDialogListener listener, List<String> names){
        SelectDialog dialog = new SelectDialog(this,R.style.transparentFrameWindowStyle,listener,names);
        if (!this.isFinishing()){
            dialog.show();
        }
        return dialog;
    }
    @Override
    public void onItemClick(View view, int position) {
        // A tap on the add tile offers camera or album. A tap on a photo opens the preview screen,
        // where photos can be removed.
        if (position == IMAGE_ITEM_ADD) {
            List<String> names = new ArrayList<>();
            names.add("拍照");
            names.add("相册");
            showDialog(new SelectDialog.SelectDialogListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            // Limits the pick to the remaining room, so with 9 allowed and 4
                            // chosen the picker allows 5. EXTRAS_TAKE_PICKERS makes the grid open
                            // the camera straight away.
                            ImagePicker.getInstance().setSelectLimit(maxImgCount - selImageList.size());
                            Intent intent = new Intent(Audit.this, ImageGridActivity.class);
                            intent.putExtra(ImageGridActivity.EXTRAS_TAKE_PICKERS, true); // 是否是直接打开相机
                            startActivityForResult(intent, REQUEST_CODE_SELECT);
                            break;
                        case 1:
                            // Same limit as above, but the album grid is shown instead of the
                            // camera.
                            ImagePicker.getInstance().setSelectLimit(maxImgCount - selImageList.size());
                            Intent intent1 = new Intent(Audit.this, ImageGridActivity.class);
                            startActivityForResult(intent1, REQUEST_CODE_SELECT);
                            break;
                    }
                }
            }, names);
        } else {
            Intent intent = new Intent(this, ImagePreviewDelActivity.class);
            // Passes the adapter's current list and the tapped position; the preview returns the
            // edited list under REQUEST_CODE_PREVIEW.
            intent.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS,(ArrayList<ImageItem>) adapter.getImages());
            intent.putExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, position);
            intent.putExtra("extra_from_items",true);
            startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are appended to the current photos, while preview results replace the
        // whole list, which is how deletions made in the preview take effect.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == REQUEST_CODE_SELECT) {
                 // A missing data intent or a null list leaves the selection unchanged.
                 images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                if (images != null) {
                    selImageList.addAll(images);
                    adapter.setImages(selImageList);
                }
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) {
            if (data != null && requestCode == REQUEST_CODE_PREVIEW) {
                images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
                if (images != null) {
                    // Clearing and then refilling keeps the same list object the adapter holds.
                    selImageList.clear();
                    selImageList.addAll(images);
                    adapter.setImages(selImageList);
                }
            }
        }

    }
}
