/*
 * The start's host, a stand-in for the TV that runs the app (the app itself is real): it starts
 * the web stand-in, launches MainActivity under Robolectric, follows the activities and services
 * that the app starts (Back and finish return to the screen below), prints each screen's visible
 * text with the focused view marked "▶", and takes TV remote keys as words on standard input (up,
 * down, left, right, ok, hold, back; any other word is typed as text keys). It also stands in for
 * the apps outside this one: an intent to another app is printed, and one that carries streams is
 * played as an external player would open them. End of input ends it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvHost {
    private static final String END = "\u0000end";
    private static final long SETTLED_MS = 1500, KEY_LIMIT_MS = 20_000;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private String printed = "", shown = "";
    private long changedAt, keyAt;
    private int startId;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TvHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        WebServer.ensureStarted();
        // A TV has no touch screen: focus shows from the start, as after a remote key.
        new android.app.Instrumentation().setInTouchMode(false);
        String player = System.getProperty("tv.player", "");
        if (!player.isEmpty()) install(player);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) for (String word : line.trim().split("\\s+")) if (!word.isEmpty()) input.add(word);
            } catch (Exception ignored) {
            }
            input.add(END);
        }, "remote");
        reader.setDaemon(true);
        reader.start();
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName("com.caldeza.fihappkolchi.ui.MainActivity");
        stack.push(Robolectric.buildActivity(launcher).setup());
        keyAt = changedAt = SystemClock.uptimeMillis();
        while (true) {
            step();
            long now = SystemClock.uptimeMillis();
            boolean settled = now - changedAt >= SETTLED_MS || now - keyAt >= KEY_LIMIT_MS;
            if (settled && !shown.equals(printed)) {
                System.out.println(shown);
                System.out.flush();
                printed = shown;
            }
            if (!settled) continue;
            String word = input.poll(20, TimeUnit.MILLISECONDS);
            if (word == null) continue;
            if (word.equals(END) || stack.isEmpty()) break;
            System.out.println("» " + word);
            press(word);
            keyAt = changedAt = SystemClock.uptimeMillis();
        }
        System.out.println(stack.isEmpty() ? "(the app has closed)" : "(end of input)");
    }

    /** Lets 50 ms pass on the app's clock and in real time, then follows what the app started. */
    private void step() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        follow();
        String screen = render();
        if (!screen.equals(shown)) {
            shown = screen;
            changedAt = SystemClock.uptimeMillis();
        }
    }

    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) start(intent);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) service(intent);
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume().visible();
        }
        stack.removeIf(controller -> {
            if (!controller.get().isFinishing()) return false;
            controller.destroy();
            return true;
        });
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String own = RuntimeEnvironment.getApplication().getPackageName();
        if (intent.getComponent() == null || !own.equals(intent.getComponent().getPackageName())) {
            outside(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException missing) {
            System.out.println("(no such screen: " + intent.getComponent().getClassName() + ")");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null && !below.get().isFinishing()) below.pause();
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null && !below.get().isFinishing()) below.stop();
    }

    @SuppressWarnings("unchecked")
    private void service(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException | RuntimeException failure) {
            System.out.println("(service not started: " + failure + ")");
        }
    }

    /** Another app's screen: printed; streams in its extras are opened as a player would. */
    private void outside(Intent intent) {
        System.out.println("(opens another app: " + intent.getAction() + " " + (intent.getPackage() == null ? "" : intent.getPackage() + " ")
                + (intent.getData() == null ? "" : intent.getData()) + ")");
        List<String> urls = new ArrayList<>();
        collect(intent.getExtras(), urls);
        for (String url : urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                String first = "";
                if (status == 200) try (InputStream in = connection.getInputStream()) {
                    first = new String(in.readNBytes(200), StandardCharsets.UTF_8).split("\n")[0];
                }
                System.out.println("  player opens " + url + " → " + status + " " + first);
            } catch (Exception failure) {
                System.out.println("  player opens " + url + " → " + failure);
            }
        }
    }

    private static void collect(Bundle bundle, List<String> urls) {
        if (bundle == null) return;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle nested) collect(nested, urls);
            else if (value instanceof List<?> list) for (Object item : list) { if (item instanceof Bundle nested) collect(nested, urls); }
            else if ("url".equals(key) && value instanceof String url) urls.add(url);
        }
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private Dialog dialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
        return top;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        return stack.isEmpty() ? null : stack.peek().get().getWindow().getDecorView();
    }

    private void press(String word) throws InterruptedException {
        int code;
        switch (word.toLowerCase()) {
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "ok": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "hold": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            default:
                for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(word.toCharArray()))
                    dispatch(event);
                return;
        }
        long time = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0);
        if (!dispatch(down) && code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT) move(code);
        if (word.equalsIgnoreCase("hold")) {
            for (long waited = 0; waited < ViewConfiguration.getLongPressTimeout() + 100; waited += 50) step();
        }
        dispatch(new KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    private boolean dispatch(KeyEvent event) {
        Dialog dialog = dialog();
        if (dialog != null) return dialog.dispatchKeyEvent(event);
        if (stack.isEmpty()) return false;
        Activity activity = stack.peek().get();
        // Robolectric answers getCurrentFocus from a field: keep it on the view that has focus.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        return activity.dispatchKeyEvent(event);
    }

    /** What the TV's view root does with an arrow key that no view took: moves the focus. */
    private void move(int code) {
        View root = root();
        if (root == null) return;
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
        View focused = root.findFocus();
        if (focused == null) {
            root.requestFocus(direction);
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    private String render() {
        View root = root();
        if (root == null) return "(no screen)";
        StringBuilder out = new StringBuilder();
        Dialog dialog = dialog();
        out.append("┌── ").append(dialog != null ? "dialog over " : "")
                .append(stack.isEmpty() ? "" : stack.peek().get().getClass().getSimpleName()).append('\n');
        View focused = root.findFocus();
        // In a focused list the selected row is the one the remote acts on.
        if (focused instanceof android.widget.AbsListView list && list.getSelectedView() != null) focused = list.getSelectedView();
        dump(root, focused, false, out);
        return out.append("└──").toString();
    }

    private void dump(View view, View focused, boolean inFocus, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        boolean marked = inFocus || view == focused;
        if (row(view)) {
            // A row of plain views reads as one line; the focused one carries the mark.
            StringBuilder line = new StringBuilder();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = label(group.getChildAt(i));
                if (group.getChildAt(i).getVisibility() != View.VISIBLE || text == null) continue;
                line.append(line.length() == 0 ? "" : "  ").append(!marked && group.getChildAt(i) == focused ? "▶" : "").append(text);
            }
            if (line.length() > 0) out.append(marked ? "▶ " : "  ").append(line).append('\n');
            return;
        }
        String text = label(view);
        if (text != null) {
            out.append(marked ? "▶ " : "  ").append(text).append('\n');
        } else if (view == focused && !(view instanceof ViewGroup)) {
            out.append("▶ (").append(view.getClass().getSimpleName()).append(")\n");
        }
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), focused, marked, out);
    }

    private static boolean row(View view) {
        if (!(view instanceof android.widget.LinearLayout layout) || layout.getOrientation() != android.widget.LinearLayout.HORIZONTAL
                || layout.getChildCount() < 2) return false;
        for (int i = 0; i < layout.getChildCount(); i++) if (layout.getChildAt(i) instanceof ViewGroup) return false;
        return true;
    }

    /** The text a view shows, or its description when it shows an image; null for neither. */
    private static String label(View view) {
        String text = null;
        if (view instanceof TextView textView && textView.getText().length() > 0) {
            text = textView.getText().toString().replace('\n', ' ');
        } else if ((view.isFocusable() || view instanceof ImageView) && view.getContentDescription() != null
                && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            text = "[" + view.getContentDescription() + "]";
        }
        if (text != null) {
            if (view instanceof Checkable checkable && checkable.isChecked()) text = "(•) " + text;
            if (!view.isEnabled()) text += " (off)";
        }
        return text;
    }
}
