/* Stand-in for AndroidX Tracing (not served here), which Glide marks sections with: the framework's trace. */
package androidx.tracing;

public final class Trace {
    private Trace() {}

    public static void beginSection(String label) {
        android.os.Trace.beginSection(label);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }
}
