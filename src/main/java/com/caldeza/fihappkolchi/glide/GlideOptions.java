/*
 * The app's request options type: GlideRequests keeps its default options as GlideOptions, so
 * every GlideRequest starts from them.
 */
package com.caldeza.fihappkolchi.glide;

import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions implements Cloneable {
}
