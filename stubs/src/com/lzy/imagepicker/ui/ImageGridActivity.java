// Stand-in for the ImagePicker library's ImageGridActivity, written for this project.
package com.lzy.imagepicker.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the device's pictures in a grid. A tap ticks or unticks one, up to ImagePicker's select
 * limit, and 完成 returns the ticked ones (RESULT_CODE_ITEMS with EXTRA_RESULT_ITEMS). With
 * EXTRAS_TAKE_PICKERS true it takes one photo with the camera app instead and returns that file.
 */
public class ImageGridActivity extends Activity {

    /** boolean: take a photo with the camera instead of showing the grid. */
    public static final String EXTRAS_TAKE_PICKERS = "TAKE";

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PERMISSION = 2;

    private final List<ImageItem> images = new ArrayList<>();
    /**
     * The ticks live only in this activity and start empty each time, unlike the library, which
     * keeps the selection in ImagePicker and carries it across its screens.
     */
    private final ArrayList<ImageItem> selected = new ArrayList<>();
    private GridAdapter adapter;
    private Button done;
    private int cellSize;
    /** The camera's photo: where it ends up, and the Uri the camera app writes to. */
    private File photoFile;
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRAS_TAKE_PICKERS, false)) {
            if (savedInstanceState == null) {
                // No camera permission is asked for first here, unlike the library, which requests
                // it before opening the camera.
                takePhoto();
            } else {
                photoFile = new File(savedInstanceState.getString("photoFile"));
                photoUri = Uri.parse(savedInstanceState.getString("photoUri"));
            }
            return;
        }
        buildGrid();
        String permission = Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Lists whatever can be read, granted or not.
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getPath());
            outState.putString("photoUri", photoUri.toString());
        }
    }

    private void buildGrid() {
        float density = getResources().getDisplayMetrics().density;
        cellSize = getResources().getDisplayMetrics().widthPixels / 3;

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xff333333);
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setTextColor(Color.WHITE);
        title.setPadding((int) (12 * density), 0, 0, 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        done = new Button(this);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list can be returned here; the library's done button stays disabled
                // until a picture is ticked.
                returnItems(selected);
            }
        });
        bar.addView(done);

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        showCount();
    }

    private void toggle(ImageItem item) {
        int limit = ImagePicker.getInstance().getSelectLimit();
        if (!selected.remove(item)) {
            if (selected.size() >= limit) {
                Toast.makeText(this, "最多选择" + limit + "张图片", Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(item);
        }
        showCount();
        adapter.notifyDataSetChanged();
    }

    private void showCount() {
        done.setText("完成(" + selected.size() + "/" + ImagePicker.getInstance().getSelectLimit() + ")");
    }

    /** The media store's pictures, newest first, then those found by scanning the storage. */
    private void loadImages() {
        Set<String> paths = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    paths.add(cursor.getString(0));
                }
            }
        } catch (RuntimeException e) {
            // No media store or no permission: the scan below still runs.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the storage root and its direct subfolders are scanned; the library reads the media
        // store alone.
        File root = Environment.getExternalStorageDirectory();
        addPictures(root, paths);
        File[] dirs = root.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    addPictures(dir, paths);
                }
            }
        }
        images.clear();
        for (String path : paths) {
            ImageItem item = new ImageItem();
            item.path = path;
            images.add(item);
        }
        adapter.notifyDataSetChanged();
        if (images.isEmpty()) {
            Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
        }
    }

    private static void addPictures(File dir, Set<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    private void returnItems(ArrayList<ImageItem> items) {
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items);
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }

    /**
     * The photo ends up in a new file under the external files dir. Camera apps may not write
     * into another app's folders, so the camera writes to a new media store entry, which is
     * copied into that file afterwards; where no entry can be made, it gets the file itself.
     */
    private void takePhoto() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        photoFile = new File(dir != null ? dir : getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        photoUri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, photoFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            // No media store or no permission: the camera gets the file itself.
        }
        if (photoUri == null) {
            photoUri = Uri.fromFile(photoFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        boolean fromStore = "content".equals(photoUri.getScheme());
        if (resultCode == RESULT_OK && fromStore) {
            copy(photoUri, photoFile);
        }
        // The media store entry is removed whether or not the copy worked, so the photo is not
        // left in the gallery, while the library scans its photo into the gallery.
        if (fromStore) {
            getContentResolver().delete(photoUri, null, null);
        }
        if (resultCode == RESULT_OK && photoFile.length() > 0) {
            ImageItem item = new ImageItem();
            item.path = photoFile.getAbsolutePath();
            ArrayList<ImageItem> items = new ArrayList<>();
            items.add(item);
            returnItems(items);
        } else {
            finish();
        }
    }

    private void copy(Uri from, File to) {
        try (InputStream in = getContentResolver().openInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            to.delete();
        }
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(ImageGridActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                ImageView image = new ImageView(ImageGridActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView tick = new TextView(ImageGridActivity.this);
                tick.setText("✓");
                tick.setTextColor(Color.WHITE);
                tick.setBackgroundColor(0xff1aad19);
                tick.setGravity(Gravity.CENTER);
                int size = cellSize / 5;
                cell.addView(tick, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
            }
            ImageItem item = images.get(position);
            ImageLoader loader = ImagePicker.getInstance().getImageLoader();
            if (loader != null) {
                loader.displayImage(ImageGridActivity.this, item.path, (ImageView) cell.getChildAt(0), cellSize, cellSize);
            }
            cell.getChildAt(1).setVisibility(selected.contains(item) ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
