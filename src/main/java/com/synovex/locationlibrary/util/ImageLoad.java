/*
 * Lazily creates a single instance that keeps the application context and hands each URL and
 * target view to Glide.
 */
package com.synovex.locationlibrary.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads remote images into views through Glide, which caches them.
 */
public class ImageLoad {

    private static ImageLoad imageLoad = null;
    private Context context;

    private ImageLoad(Context context) {
        // Keeping the application context rather than the caller's means the static instance does
        // not hold an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads can't each create an instance. Later calls ignore their
     * context argument.
     */
    public static synchronized ImageLoad getInstance(Context context) {
        if (imageLoad == null) {
            imageLoad = new ImageLoad(context);
        }
        return imageLoad;
    }

    public void setImageToView(String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}
