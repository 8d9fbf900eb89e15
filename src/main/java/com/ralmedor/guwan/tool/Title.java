/*
 * Wraps an activity's title bar: init looks up the title, back icon and container once, and it
 * must run before the chained setters. The back icon finishes the activity. invade is separate and
 * static: on KitKat and later it makes the status bar translucent, tints it with the title color
 * and pads the content view down by the bar's inset.
 */
package com.ralmedor.guwan.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmedor.guwan.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class Title {
    private Activity activity;
    private TextView name;
    private ImageView back;
    private RelativeLayout relativeLayout;

    public Title init(Context context) {
        activity = (Activity) context;
        name = (TextView) activity.findViewById(R.id.title_name);
        relativeLayout= (RelativeLayout) activity.findViewById(R.id.title);
        back = (ImageView) activity.findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return this;
    }

    public Title name(String s) {
        // An empty string keeps the current title, while null is not caught here and goes on to
        // setText.
        if ("".equals(s)) {
            return this;
        }
        name.setText(s);
        return this;
    }

    public Title hide() {
        relativeLayout.setVisibility(View.GONE);
        return this;
    }

    public Title show() {
        relativeLayout.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Hides only the back icon, and the bar and title stay visible.
     */
    public Title noBack() {
        back.setVisibility(View.GONE);
        return this;
    }

    public static void invade(Activity activity) {

        // Below KitKat the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.title);//通知栏所需颜色
            // The content starts below the tinted bar on every screen.
            activity.findViewById(android.R.id.content).setPadding(0, tintManager.getConfig().getPixelInsetTop(false), 0, 0);
        }

    }

}
