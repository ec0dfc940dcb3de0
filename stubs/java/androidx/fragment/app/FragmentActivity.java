/* Stand-in for AndroidX FragmentActivity (not served here): Glide names it in an overload and a type check; this app's activities are not fragment activities. */
package androidx.fragment.app;

public class FragmentActivity extends android.app.Activity {
}
