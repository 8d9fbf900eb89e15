/*
 * Static fields shared by all screens: the server address, the current login values and the
 * selected Home tab. It also has helpers for the current time and the app version code.
 */
package com.ralmedor.guwan.tool;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's shared state: the logged-in user (loaded from the "guwan" preferences by Home) and
 * the current Home tab.
 */
public class Config {

    /**
     * Base address of the server. Relative requests and the server's own pages are built on it.
     */
    public static String server = "http://app.example";

    /**
     * Empty means logged out. Screens and the request header both read it.
     */
    public static String WenWan = "";
    public static Integer user_id = 0;
    public static String username = "";
    public static String nikename = "请登录或注册";
    public static String headimg = "";
    public static String invite = "";
    /**
     * Written by Home.select with a tab index from 0 to 4.
     */
    public static Integer menu = 0;

    public static String getNowTime(String pattern) {
        // A new formatter is made on each call and uses the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 0 if the package is not found.
            return 0;
        }
    }
}
