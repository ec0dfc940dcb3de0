/* Stand-in for AndroidX ViewBinding (not served here): the binding classes' common type. */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
