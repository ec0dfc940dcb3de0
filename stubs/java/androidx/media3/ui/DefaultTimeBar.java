/*
 * Stand-in for media3's time bar (media3 is not served here): a focusable bar with position,
 * buffered position and duration. Left and right scrub by the key time increment; the scrub ends
 * on OK or a second after the last key.
 */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DefaultTimeBar extends View implements TimeBar {
    private final List<OnScrubListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint();
    private final Runnable stopScrubbing = () -> stopScrubbing(false);
    /**
     * The step is a fixed 10 s by default, whereas media3's bar steps by a twentieth of the
     * duration until a time increment is set.
     */
    private long position, buffered, duration, increment = 10_000;
    private boolean scrubbing;

    public DefaultTimeBar(Context context) {
        this(context, null);
    }

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    @Override
    public void addListener(OnScrubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setKeyTimeIncrement(long time) {
        increment = time;
    }

    @Override
    public void setPosition(long value) {
        if (!scrubbing) position = value;
        invalidate();
    }

    @Override
    public void setBufferedPosition(long value) {
        buffered = value;
        invalidate();
    }

    @Override
    public void setDuration(long value) {
        duration = value;
        invalidate();
    }

    /**
     * Touch does not scrub here, whereas media3's bar scrubs by dragging.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled() && duration > 0 && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (!scrubbing) {
                scrubbing = true;
                for (OnScrubListener listener : new ArrayList<>(listeners)) listener.onScrubStart(this, position);
            }
            long step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -increment : increment;
            position = Math.max(0, Math.min(duration, position + step));
            for (OnScrubListener listener : new ArrayList<>(listeners)) listener.onScrubMove(this, position);
            removeCallbacks(stopScrubbing);
            postDelayed(stopScrubbing, 1000);
            invalidate();
            return true;
        }
        if (scrubbing && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            stopScrubbing(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void stopScrubbing(boolean canceled) {
        removeCallbacks(stopScrubbing);
        if (!scrubbing) return;
        scrubbing = false;
        for (OnScrubListener listener : new ArrayList<>(listeners)) listener.onScrubStop(this, position, canceled);
    }

    /**
     * This draws only three plain bars, with no scrubber handle or ad markers, which media3 draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float y = getHeight() / 2f;
        paint.setStrokeWidth(Math.max(4, getHeight() / 6f));
        paint.setColor(Color.GRAY);
        canvas.drawLine(getPaddingLeft(), y, getPaddingLeft() + width, y, paint);
        if (duration <= 0) return;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(getPaddingLeft(), y, getPaddingLeft() + width * Math.min(1f, buffered / (float) duration), y, paint);
        paint.setColor(isFocused() ? Color.YELLOW : Color.WHITE);
        canvas.drawLine(getPaddingLeft(), y, getPaddingLeft() + width * Math.min(1f, position / (float) duration), y, paint);
    }
}
