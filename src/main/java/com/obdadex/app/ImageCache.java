package com.obdadex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Channel logos: fetched off the main thread, kept in one small memory cache for the app. */
final class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(4 << 20) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    static ImageCache get(Context context) {
        if (instance == null) instance = new ImageCache();
        return instance;
    }

    /** Shows [url]'s image in [view]; an empty url, or one that fails, leaves it empty. */
    void load(String url, ImageView view) {
        // The view's tag names the URL it wants now: recycled rows change it.
        view.setTag(url);
        Bitmap cached = url.isEmpty() ? null : memory.get(url);
        if (cached != null) view.setImageBitmap(cached); else view.setImageDrawable(null);
        if (cached != null || url.isEmpty()) return;
        pool.execute(() -> {
            Bitmap bitmap = fetch(url);
            if (bitmap == null) return;
            memory.put(url, bitmap);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
            });
        });
    }

    private static Bitmap fetch(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", PlayerLayer.USER_AGENT);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
