/*
 * Process-wide least-recently-used cache of bitmaps keyed by path. getInstance creates it on first
 * use, and later calls return the same one.
 */
package com.ralmedor.guwan.tool;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Downloaded bitmaps by URL, up to an eighth of the app's memory.
 */
public class BitmapCache {

    private static BitmapCache instance;
    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // The limit is in bytes, so a 256 MB maxMemory lets the cache hold up to 32 MB.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes entries in bytes to match the byte limit. The least recently used entries
                // are evicted first.
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap getBitmapByPath(String path) {
        return cache.get(path);
    }

    public void addBitmapToCache(String path, Bitmap bitmap) {
        cache.put(path, bitmap);
    }
}
