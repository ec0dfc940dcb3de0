/*
 * Teaches Glide SVG: SvgBitmapDecoder turns SVG streams into bitmaps for ordinary image loads, and
 * SvgDecoder with SvgDrawableTranscoder gives a PictureDrawable to loads that ask for one.
 */
package com.caldeza.fihappkolchi.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.LibraryGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

public class SvgModule extends LibraryGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(Registry.BUCKET_BITMAP, InputStream.class, Bitmap.class, new SvgBitmapDecoder(glide.getBitmapPool()))
                .register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }
}
