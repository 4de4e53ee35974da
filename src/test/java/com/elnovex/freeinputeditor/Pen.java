package com.elnovex.freeinputeditor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.host.Device;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Touch input for tests: pen strokes, finger touches, and waiting for the main looper. */
public class Pen {
    public static final int PEN = 0;
    public static final int FINGER = 1;
    public static final int SIDE_KEY = 2;

    /** A pen event has source 0 and stylus tool type; a side-key one holds the secondary button. */
    public static MotionEvent event(int kind, int action, float x, float y, long downTime) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = kind == FINGER ? MotionEvent.TOOL_TYPE_FINGER : MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1;
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords}, 0,
                kind == SIDE_KEY ? MotionEvent.BUTTON_SECONDARY : 0, 1, 1, 0, 0,
                kind == PEN ? 0 : kind == FINGER ? InputDevice.SOURCE_TOUCHSCREEN : InputDevice.SOURCE_STYLUS, 0);
    }

    /** Down at the first point, a move to each next one 10 ms apart, up at the last. */
    public static void stroke(View view, int kind, float... xy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(kind, MotionEvent.ACTION_DOWN, xy[0], xy[1], down));
        for (int i = 2; i < xy.length; i += 2) {
            advance(10);
            view.dispatchTouchEvent(event(kind, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], down));
        }
        view.dispatchTouchEvent(event(kind, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], down));
    }

    /** A straight stroke from (x0, y0) to (x1, y1) in steps. */
    public static float[] line(float x0, float y0, float x1, float y1) {
        float[] xy = new float[22];
        for (int i = 0; i <= 10; i++) {
            xy[2 * i] = x0 + (x1 - x0) * i / 10;
            xy[2 * i + 1] = y0 + (y1 - y0) * i / 10;
        }
        return xy;
    }

    /** Text of the given number of numbered lines, longer than a view shows. */
    public static String lines(int count) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < count; i++) {
            lines.append(i).append('\n');
        }
        return lines.toString();
    }

    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds; background work may post to it meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Device.idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }
}
