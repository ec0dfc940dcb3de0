/*
 * Glide listener for PictureDrawable loads: it switches the ImageView to a software layer when the
 * drawable arrives and back to no layer when the load fails, so that the Picture is drawn on a
 * software canvas.
 */
package com.caldeza.fihappkolchi.glide;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable> {
    private final ImageView imageView;

    public SvgSoftwareLayerSetter(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<PictureDrawable> target, boolean isFirstResource) {
        imageView.setLayerType(View.LAYER_TYPE_NONE, null);
        // Returning false lets Glide continue as usual and show the error image on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(PictureDrawable resource, Object model, Target<PictureDrawable> target,
                                   DataSource dataSource, boolean isFirstResource) {
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Returning false leaves setting the drawable on the view to Glide.
        return false;
    }
}
