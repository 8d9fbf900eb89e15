/*
 * Drives an activity's empty-state panel, the view re_empty with its text tv_empty, through
 * chained calls on one Activity. init must run first, since every other method looks up views in
 * the activity it stores, and the context it gets must be an Activity. setHref and home each
 * attach a click listener to the same panel, so the later call replaces the earlier one. show and
 * hide only toggle the panel's visibility.
 */
package com.ralmedor.guwan.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.web.Web;

public class Empty {

    private Activity activity;

    public Empty init(Context context) {
        activity = (Activity) context;
        return this;
    }

    public Empty setText(String text) {
        TextView textView = (TextView) activity.findViewById(R.id.tv_empty);
        textView.setText(text);
        return this;
    }

    public Empty setHref(final String href) {

        View view = activity.findViewById(R.id.re_empty);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first four characters decide the target: an http link opens the Web activity
                // with the link as the href extra, and anything else is taken as a class name,
                // with an unknown class ignored. An href shorter than four characters makes
                // substring throw.
                if ("http".equals(href.substring(0, 4))) {
                    Intent intent = new Intent(activity, Web.class);
                    intent.putExtra("href", href);
                    activity.startActivity(intent);
                } else {

                    try {

                        Intent intent = new Intent(activity, Class.forName(href));
                        activity.startActivity(intent);
                    } catch (ClassNotFoundException e) {

                    }
                }
            }
        });
        return this;
    }

    public Empty home(final int page) {
        activity.findViewById(R.id.re_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, Home.class);
                intent.putExtra("page", page);
                activity.startActivity(intent);
            }
        });
        return this;
    }

    public Empty show() {
        activity.findViewById(R.id.re_empty).setVisibility(View.VISIBLE);
        return this;
    }

    public Empty hide() {
        activity.findViewById(R.id.re_empty).setVisibility(View.GONE);
        return this;
    }
}
