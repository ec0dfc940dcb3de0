/*
 * Stand-in for the R class that an Android build generates for Glide's own resources (Glide is
 * served here as a jar, without them): the view-tag id that Glide's view targets use. The app's
 * resources declare that id at this value (res/values/ids.xml and public.xml).
 */
package com.bumptech.glide;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int glide_custom_view_target_tag = 0x7f0a0300;
    }
}
