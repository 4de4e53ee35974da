/*
 * Runs a FreeEditTextView by itself as the content of a plain Activity and checks, in one
 * sequence, pen and finger taps, long-press word selection, side-key drag selection, deletion, pen
 * taps below the text, offset geometry and finger scrolling. Each step starts from the text and
 * selection the previous step left, and Device.prepare is not called here.
 */
package com.elnovex.freeinputeditor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.elnovex.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FreeEditTextView as a standalone EditText in a plain Activity window. */
@RunWith(RobolectricTestRunner.class)
public class FreeEditTextViewTest {

    @Test
    public void penFingerSideKeyScrollAndDeleteWorkOnTheStandaloneView() {
        Activity activity = Device.launch(Activity.class);
        FreeEditTextView view = new FreeEditTextView(activity);
        // Top-left gravity puts offset 0 at the view's top-left corner, which the tap coordinates
        // below rely on.
        view.setGravity(Gravity.TOP | Gravity.LEFT);
        activity.setContentView(view);
        view.setText("first\nsecond");
        Pen.advance(1);

        Pen.stroke(view, Pen.PEN, 1, 5, 1, 5);
        assertEquals(0, view.getSelectionStart());
        Pen.stroke(view, Pen.FINGER, 400, 5, 400, 5);
        assertEquals(5, view.getSelectionStart());

        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_DOWN, 20, 60, down));
        Pen.advance(ViewConfiguration.getLongPressTimeout() + 10);
        view.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_UP, 20, 60, down));
        assertEquals(6, view.getSelectionStart());
        assertEquals(12, view.getSelectionEnd());

        Pen.stroke(view, Pen.SIDE_KEY, 1, 5, 30, 5, 400, 5);
        assertEquals(0, view.getSelectionStart());
        assertEquals(5, view.getSelectionEnd());
        view.deleteSelection();
        assertEquals("\nsecond", view.getText().toString());
        // delete(n) removes n characters before the cursor: at offset 0 there are none, so nothing
        // changes, while at offset 4 it removes "sec" from "\nsecond".
        view.delete(3);
        assertEquals("\nsecond", view.getText().toString());
        view.setSelection(4);
        view.delete(3);
        assertEquals("\nond", view.getText().toString());

        float lastLine = view.getTotalPaddingTop() + view.getLayout().getHeight() - 2;
        // A pen tap on the last line only moves the cursor; two taps below the text at y 300 add
        // one newline.
        Pen.stroke(view, Pen.PEN, 1, lastLine, 1, lastLine);
        assertEquals("\nond", view.getText().toString());
        Pen.stroke(view, Pen.PEN, 1, 300, 1, 300);
        Pen.stroke(view, Pen.PEN, 1, 300, 1, 300);
        assertEquals("\nond\n", view.getText().toString());
        FreeEditTextView.PositionInfo info = view.getOffsetPositonInfo(5);
        assertEquals(view.getLayout().getLineTop(2), info.y);
        assertEquals(view.getLayout().getLineBottom(2) - info.y, info.height);

        view.setText(Pen.lines(80));
        Pen.advance(100);
        int max = view.getLayout().getHeight() - view.getHeight() + view.getPaddingTop() + view.getPaddingBottom();
        // A 100 px upward finger drag scrolls 100 px; repeated full drags stop at max and then
        // back at 0.
        Pen.stroke(view, Pen.FINGER, 50, 700, 50, 600);
        assertEquals(100, view.getScrollY());
        for (int i = 0; i < 3; i++) {
            Pen.stroke(view, Pen.FINGER, 50, 700, 50, 0);
        }
        assertEquals(max, view.getScrollY());
        for (int i = 0; i < 3; i++) {
            Pen.stroke(view, Pen.FINGER, 50, 0, 50, 700);
        }
        assertEquals(0, view.getScrollY());
    }
}
