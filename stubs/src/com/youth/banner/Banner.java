// Stand-in for the Banner library's Banner view, written for this project.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its images one at a time, each with the title of the same index over its bottom edge,
 * moving to the next every delay while attached to a window. A tap reports the shown index.
 */
public class Banner extends FrameLayout {

    private final ImageView image;
    private final TextView title;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            show(current + 1);
            schedule();
        }
    };
    private ImageLoader imageLoader;
    private List<?> images = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private int delay = 2000;
    private int current;
    private boolean started;
    private OnBannerListener listener;

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(0x66000000);
        title.setSingleLine(true);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad / 2, pad, pad / 2);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        title.setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !images.isEmpty()) {
                    listener.OnBannerClick(current);
                }
            }
        });
    }

    public Banner setImageLoader(ImageLoader loader) {
        imageLoader = loader;
        return this;
    }

    public Banner setDelayTime(int millis) {
        delay = millis;
        return this;
    }

    public Banner setBannerTitles(List<String> list) {
        titles = list == null ? new ArrayList<String>() : list;
        return this;
    }

    /** This stand-in has one look: the image with its title over the bottom edge. */
    public Banner setBannerStyle(int style) {
        return this;
    }

    public Banner setImages(List<?> list) {
        images = list == null ? new ArrayList<>() : list;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener bannerListener) {
        listener = bannerListener;
        return this;
    }

    public Banner start() {
        started = true;
        show(0);
        schedule();
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    private void schedule() {
        handler.removeCallbacks(next);
        if (started && images.size() > 1 && isAttachedToWindow()) {
            handler.postDelayed(next, delay);
        }
    }

    /**
     * Unlike the library's Banner, which pages through a swipeable ViewPager, this stub has no
     * swipe, so only the timer changes the image; the index wraps by modulo, so with three images,
     * index 3 shows image 0.
     */
    private void show(int index) {
        if (images.isEmpty()) {
            return;
        }
        current = index % images.size();
        if (imageLoader != null) {
            imageLoader.displayImage(getContext(), images.get(current), image);
        }
        String text = current < titles.size() ? titles.get(current) : null;
        title.setText(text);
        title.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }
}
