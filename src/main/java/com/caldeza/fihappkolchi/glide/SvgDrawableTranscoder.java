/*
 * Turns a decoded SVG into a PictureDrawable by recording the document once into a Picture, which
 * the drawable then draws.
 */
package com.caldeza.fihappkolchi.glide;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

	@Nullable
	@Override
	public Resource<PictureDrawable> transcode(@NonNull Resource<SVG> toTranscode, @NonNull Options options) {
		SVG svg = toTranscode.get();
		// With no arguments, the picture takes the document's own width and height, so the
		// target's requested size has no effect here.
		Picture picture = svg.renderToPicture();
		PictureDrawable drawable = new PictureDrawable(picture);
		return new SimpleResource<>(drawable);
	}
}
