/*
 * Renders SVG data into a pooled ARGB bitmap for Glide. handles sniffs the stream for an svg tag
 * without consuming it, and decode parses the document and draws it at the requested size, capped
 * in each dimension.
 */
package com.caldeza.fihappkolchi.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class SvgBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {

    private final BitmapPool pool;

    public SvgBitmapDecoder(BitmapPool pool) {
        this.pool = pool;
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        // Without mark support the peek could not be undone, so such streams are left to other
        // decoders.
        if (!source.markSupported()) {
            return false;
        }
        // Peek at the start of the stream for an <svg tag, then rewind
        source.mark(4096);
        byte[] buf = new byte[4096];
        // A single read may return fewer than 4096 bytes, and only those bytes are searched. An
        // empty stream returns -1, so handles returns false.
        int len = source.read(buf);
        source.reset();
        return len > 0 && new String(buf, 0, len, StandardCharsets.UTF_8).contains("<svg");
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options)
            throws IOException {
        try {
            SVG svg = SVG.getFromInputStream(source);
            // Non-positive sizes, such as Glide's original-size marker, fall back to 512, and
            // larger sizes are capped at 1024: a 2000x300 request renders at 1024x300.
            int drawableWidth = width > 0 ? Math.min(width, 1024) : 512;
            int drawableHeight = height > 0 ? Math.min(height, 1024) : 512;
            Bitmap bitmap = pool.get(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            android.graphics.Picture picture = svg.renderToPicture(drawableWidth, drawableHeight);
            canvas.drawPicture(picture);
            // The resource wrapper returns the bitmap to the pool once Glide recycles it.
            return BitmapResource.obtain(bitmap, pool);
        } catch (SVGParseException e) {
            // Wrapping parse errors as IOException lets Glide report them as a failed load.
            throw new IOException("Invalid SVG image", e);
        }
    }
}
