/* Stand-in for AndroidX Fragment (not served here): Glide names it in an overload; this app has no fragments. */
package androidx.fragment.app;

public class Fragment {
}
