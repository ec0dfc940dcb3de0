/*
 * Sets app-wide Glide defaults when Glide is built: a smaller memory budget and no animation,
 * which every request inherits unless it sets its own options.
 */
package com.caldeza.fihappkolchi.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide configuration that reduces the memory footprint:
 * - memory cache and bitmap pool sized to one screen each
 * - no animations by default
 */
public final class AppGlideModuleImpl extends AppGlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // A screen here means one full-screen ARGB bitmap. The memory cache and the bitmap pool
        // each get about one screen's worth of bytes, still within the calculator's cap on the app
        // heap.
        builder.setMemorySizeCalculator(new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(1f)
                .setBitmapPoolScreens(1f)
                .build());
        builder.setDefaultRequestOptions(new RequestOptions().dontAnimate());
    }
}
