package com.obdadex.app;

import android.content.Context;
import android.widget.ImageView;

/** PLACEHOLDER, to be replaced. */
final class ImageCache {
    static ImageCache get(Context context) { return new ImageCache(); }
    void load(String url, ImageView view) {}
}
