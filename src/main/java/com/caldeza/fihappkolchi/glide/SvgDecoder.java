/*
 * Parses an input stream into an SVG object for Glide and ignores the requested width and height.
 * Drawing is left to SvgDrawableTranscoder.
 */
package com.caldeza.fihappkolchi.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

public class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

	@Override
	public Resource<SVG> decode(@NonNull InputStream source, int width, int height,
			@NonNull Options options) {
		SVG svg;
		try {
			svg = SVG.getFromInputStream(source);
		} catch (SVGParseException ex) {
			// decode declares no checked exceptions, so parse errors are rethrown unchecked.
			throw new RuntimeException(ex);
		}
		return new SimpleResource<SVG>(svg);
	}

	@Override
	public boolean handles(@NonNull InputStream source, @NonNull Options options) {
		// Claims every stream, so non-SVG data that reaches this decoder is parsed anyway and
		// fails with the exception above.
		return true;
	}
}
