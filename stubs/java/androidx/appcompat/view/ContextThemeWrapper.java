/* Stand-in for AndroidX AppCompat's theme wrapper (not served here): the framework one. */
package androidx.appcompat.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }

    /** Glide loads themed placeholders through this one. */
    public ContextThemeWrapper(Context base, android.content.res.Resources.Theme theme) {
        super(base, theme);
    }
}
