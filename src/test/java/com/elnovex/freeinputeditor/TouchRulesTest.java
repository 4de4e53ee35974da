/*
 * Checks rules the editors share: how TouchEventUtil sorts a touch sequence into listener
 * callbacks, how EditableTextView and FreeEditTextView delete, when FreeInputEditText undoes an
 * edit, and how EditableTextView clamps scrolling. Touch cases feed events through a fresh
 * TouchEventUtil and compare the Recorder's log.
 */
package com.elnovex.freeinputeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovex.freeinputeditor.utils.TouchEventUtil;
import com.elnovex.host.Device;
import com.elnovex.test.FreeInputTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the editors rest on: touch classification, deletion, reverts and the scroll clamp. */
@RunWith(RobolectricTestRunner.class)
public class TouchRulesTest {

    /**
     * Logs each callback as a word. Side-key touches add the MotionEvent action code (0 down, 1
     * up, 2 move) and scrolls add dy; flings are not logged.
     */
    static class Recorder implements TouchEventUtil.TouchEventListener {
        final StringBuilder calls = new StringBuilder();

        public boolean onPenTouch(MotionEvent v) {
            calls.append("pen ");
            return true;
        }

        public void onFingerClick(MotionEvent v) {
            calls.append("click ");
        }

        public void onSideKeyClick(MotionEvent v) {
            calls.append("sideClick ");
        }

        public void onLongClick(float x, float y) {
            calls.append("long ");
        }

        public boolean onSideKeyTouch(MotionEvent v) {
            calls.append("side").append(v.getAction()).append(' ');
            return true;
        }

        public boolean onScrollBy(int dx, int dy) {
            calls.append("scroll").append(dy).append(' ');
            return false;
        }

        public void onScrollFling(int velocityY) {
        }
    }

    /**
     * The first pair is the down point and the last pair the up point. A negative x between them
     * stands for a pause of the long-press timeout plus 10 ms of looper time instead of a move.
     */
    private String touches(int kind, float... xy) {
        TouchEventUtil util = new TouchEventUtil(new TextView(Robolectric.buildActivity(Activity.class).get()));
        Recorder recorder = new Recorder();
        util.setTouchEventListener(recorder);
        long down = android.os.SystemClock.uptimeMillis();
        util.touch(Pen.event(kind, MotionEvent.ACTION_DOWN, xy[0], xy[1], down));
        for (int i = 2; i < xy.length; i += 2) {
            if (xy[i] < 0) {
                Pen.advance(ViewConfiguration.getLongPressTimeout() + 10);
                continue;
            }
            util.touch(Pen.event(kind, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], down));
        }
        util.touch(Pen.event(kind, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], down));
        return recorder.calls.toString().trim();
    }

    @Test
    public void touchesAreClicksMovesLongPressesOrSideKeyTouches() {
        // A 10 px finger move still ends in a click and 11 px does not; both report scroll0
        // because the move is horizontal.
        assertEquals("scroll0 click", touches(Pen.FINGER, 10, 10, 20, 10));
        assertEquals("scroll0", touches(Pen.FINGER, 10, 10, 21, 10));
        // Moving up from y 21 to 10 scrolls by +11, so dy is the old y minus the new one.
        assertEquals("scroll11", touches(Pen.FINGER, 10, 21, 10, 10));
        // A press held past the timeout reports long and gives no click on release.
        assertEquals("long", touches(Pen.FINGER, 10, 10, -1, -1));
        // A 5 px side-key move is not reported and ends in a side click; a 20 px move is reported
        // as action 2 and no click follows.
        assertEquals("side0 side1 sideClick", touches(Pen.SIDE_KEY, 10, 10, 15, 10));
        assertEquals("side0 side2 side1", touches(Pen.SIDE_KEY, 10, 10, 30, 10));
        // Down, move and up from a pen all go to onPenTouch.
        assertEquals("pen pen pen", touches(Pen.PEN, 10, 10, 30, 10));
    }

    @Test
    public void deleteClampsAtTheStartAndDeleteSelectionTakesBackwardSelections() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditableTextView editable = new EditableTextView(activity);
        FreeEditTextView free = new FreeEditTextView(activity);
        for (EditText view : new EditText[] {editable, free}) {
            view.setText("abcdef");
            view.setSelection(2);
            // Trace: with the cursor at 2, delete(5) removes only the two characters before it,
            // giving "cdef"; the backward selection 3 to 1 then removes "de", giving "cf".
            if (view == editable) editable.delete(5); else free.delete(5);
            assertEquals("cdef", view.getText().toString());
            Selection.setSelection(view.getText(), 3, 1);
            if (view == editable) editable.deleteSelection(); else free.deleteSelection();
            assertEquals("cf", view.getText().toString());
        }
    }

    @Test
    public void anEditPastTheLineLimitOrAddingANewlineIsReverted() throws Exception {
        Device.prepare();
        FreeInputEditText editor = Device.launch(FreeInputTest.class).findViewById(R.id.free_input_editor);
        EditText text = (EditText) editor.getEditText().getShowView();
        // With two lines allowed, "a\nb" is kept and a third line is undone; 0 lifts the limit.
        editor.setMaxLinesForEdit(2);
        text.append("a\nb");
        assertEquals("a\nb", editor.getText());
        text.append("\nc");
        assertEquals("a\nb", editor.getText());
        editor.setMaxLinesForEdit(0);
        text.append("\nc");
        assertEquals("a\nb\nc", editor.getText());

        editor.setText("xy");
        // With return input off, a plain character is kept but a newline is undone; turning it on
        // lets the newline stay.
        editor.setEnableReturnInput(false);
        text.append("z");
        assertEquals("xyz", editor.getText());
        text.append("\n");
        assertEquals("xyz", editor.getText());
        editor.setEnableReturnInput(true);
        text.append("\n");
        assertEquals("xyz\n", editor.getText());
    }

    @Test
    public void scrollingIsClampedToTheContent() {
        Activity activity = Device.launch(Activity.class);
        EditableTextView view = new EditableTextView(activity);
        activity.setContentView(view);
        view.setText(Pen.lines(80));
        // Lets layout run so the text layout height is known.
        Pen.advance(100);
        int max = view.getLayout().getHeight() - view.getHeight() + view.getPaddingTop() + view.getPaddingBottom();
        // onScrollBy returns false when the move fits, and true when it is clamped, here at 0 and
        // at max.
        assertFalse(view.onScrollBy(0, 10));
        assertEquals(10, view.getScrollY());
        assertTrue(view.onScrollBy(0, -30));
        assertEquals(0, view.getScrollY());
        assertTrue(view.onScrollBy(0, 100000));
        assertEquals(max, view.getScrollY());
    }
}
