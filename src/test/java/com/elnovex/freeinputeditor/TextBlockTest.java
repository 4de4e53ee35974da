/*
 * Robolectric tests that drive a FreeInputEditTextBlock laid over an InkBrowser with synthetic pen
 * and finger events from Pen. They check the outcome through the browser's TextBlockNode (text,
 * cursor, selection), its TextBlockInputUI, the candidate popup and the control bar. setUp builds
 * the host layout afresh for each test and wires the block to the browser and to the bar
 * container. Helpers read the private candidate window by reflection and reuse HandwritingTest's
 * strokes and label reader. Pen.advance moves the main looper's clock, while the long-press cases
 * wait in real time with Thread.sleep for 650 ms.
 */
package com.elnovex.freeinputeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.host.Device;
import com.elnovex.widget.InkBrowser;
import com.elnovex.widget.ui.TextBlockInputUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FreeInputEditTextBlock and FreeEditTextBlockView over the host's InkBrowser. */
@RunWith(RobolectricTestRunner.class)
public class TextBlockTest {
    private Activity activity;
    private InkBrowser browser;
    private FreeInputEditTextBlock block;
    private FrameLayout page;
    private TextBlockNode node;
    private TextBlockInputUI ui;
    private ViewGroup controlBar;
    /**
     * A one-element array, so the anonymous listener in setUp can raise a count that the tests
     * then read.
     */
    private final int[] penClicks = {0};

    /** The host's part: the block over its InkBrowser, with a control bar container below. */
    @Before
    public void setUp() throws Exception {
        Device.prepare();
        activity = Device.launch(Activity.class);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        page = new FrameLayout(activity);
        browser = new InkBrowser(activity);
        block = new FreeInputEditTextBlock(activity);
        page.addView(browser);
        page.addView(block);
        controlBar = new FrameLayout(activity);
        // Width -1 (match parent), height 0 and weight 1 give the page all the height the control
        // bar leaves over.
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(controlBar);
        activity.setContentView(root);
        block.setEditableText(browser);
        // The control bar fills the width (-1) and wraps its height (-2).
        block.setControlBarViewContainer(controlBar, new ViewGroup.LayoutParams(-1, -2));
        // Only pen clicks are counted; the finger and side-key callbacks do nothing here.
        block.setClickEventListener(new FreeInputEditTextBlock.TextBlockClickEventListener() {
            public void onPenClicked() {
                penClicks[0]++;
            }

            public void onFiguerClicked() {
            }

            public void onSideKeyClicked() {
            }
        });
        // Runs the looper 100 ms on, so work posted while the views were attached has run before
        // the node and UI are read.
        Pen.advance(100);
        node = browser.getTextPatternNode();
        ui = (TextBlockInputUI) browser.getUI(TextBlockInputUI.class);
    }

    private PopupWindow candidateWindow() {
        // The popup is held in a private field, so it is read by reflection.
        return (PopupWindow) EditingTest.field(block, "candidateWindow");
    }

    private ViewGroup candidates() {
        return candidateWindow().getContentView().findViewById(R.id.candbar_text);
    }

    /**
     * Writes one character with two strokes: horizontal, then vertical 100 ms later, then 800 ms
     * of looper time. The length is recorded first so waitFor only returns once recognition has
     * added text to the node.
     */
    private void writeTen() throws Exception {
        int length = node.getText().length();
        Pen.stroke(page, Pen.PEN, HandwritingTest.HORIZONTAL);
        Pen.advance(100);
        Pen.stroke(page, Pen.PEN, HandwritingTest.VERTICAL);
        Pen.advance(800);
        Pen.waitFor(() -> node.getText().length() > length);
    }

    @Test
    public void handwritingCandidatesPenTapsAndControlBarGoToTheTextBlock() throws Exception {
        writeTen();
        assertEquals("十", node.getText());
        assertEquals("十", HandwritingTest.labels(candidates()).get(0));
        assertTrue(candidateWindow().isShowing());
        // The popup is still up 3.9 s after the write and gone by 5.1 s, so it closes on its own
        // between those times.
        Pen.advance(3900);
        assertTrue(candidateWindow().isShowing());
        Pen.advance(1200);
        assertFalse(candidateWindow().isShowing());

        writeTen();
        // Child 2 of the candidate row holds the second label; clicking it swaps the second
        // written character for that candidate, leaving 十 plus the other.
        String other = HandwritingTest.labels(candidates()).get(1);
        candidates().getChildAt(2).performClick();
        assertEquals("十" + other, node.getText());
        candidateWindow().getContentView().findViewById(R.id.candbar_btncancel).performClick();
        assertFalse(candidateWindow().isShowing());

        // A one-pixel pen stroke counts as a tap: it puts the cursor after the first character and
        // reports one pen click.
        Pen.stroke(page, Pen.PEN, 20, 20, 21, 20);
        assertEquals(1, node.cursor);
        assertEquals(1, penClicks[0]);
        // The pen is held still for 650 ms before it moves, so no click is reported and the whole
        // two-character text becomes the selection.
        long down = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(Pen.event(Pen.PEN, MotionEvent.ACTION_DOWN, 40, 20, down));
        page.dispatchTouchEvent(Pen.event(Pen.PEN, MotionEvent.ACTION_MOVE, 41, 20, down));
        Thread.sleep(650);
        page.dispatchTouchEvent(Pen.event(Pen.PEN, MotionEvent.ACTION_MOVE, 41, 21, down));
        page.dispatchTouchEvent(Pen.event(Pen.PEN, MotionEvent.ACTION_UP, 41, 21, down));
        assertEquals(1, penClicks[0]);
        assertEquals("十" + other, node.getText().substring(node.selectionStart, node.selectionEnd));

        // A finger tap on back deletes the selection, emptying the node.
        Pen.stroke(controlBar.findViewById(R.id.back_btn), Pen.FINGER, 5, 5, 5, 5);
        assertEquals("", node.getText());
        // Trace: "ab"; enter gives "ab\n"; back removes the newline; enter adds it again; comma
        // and period then append the full-width marks, giving "ab\n，。".
        ui.inputText("ab");
        Pen.stroke(controlBar.findViewById(R.id.enter_btn), Pen.FINGER, 5, 5, 5, 5);
        Pen.stroke(controlBar.findViewById(R.id.back_btn), Pen.FINGER, 5, 5, 5, 5);
        Pen.stroke(controlBar.findViewById(R.id.enter_btn), Pen.FINGER, 5, 5, 5, 5);
        controlBar.findViewById(R.id.comma_btn).performClick();
        controlBar.findViewById(R.id.period_btn).performClick();
        assertEquals("ab\n，。", node.getText());
        controlBar.findViewById(R.id.input_method_btn).performClick();
        assertTrue(EditingTest.keyboardShown(activity));

        // A pen held still past 600 ms and then drawn away writes; the next quick tap is a tap.
        down = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(Pen.event(Pen.PEN, MotionEvent.ACTION_DOWN, 100, 200, down));
        Thread.sleep(650);
        page.dispatchTouchEvent(Pen.event(Pen.PEN, MotionEvent.ACTION_MOVE, 101, 200, down));
        page.dispatchTouchEvent(Pen.event(Pen.PEN, MotionEvent.ACTION_MOVE, 200, 200, down));
        page.dispatchTouchEvent(Pen.event(Pen.PEN, MotionEvent.ACTION_UP, 200, 200, down));
        // The looper runs 1 s on after the written stroke; the tap after that raises the pen click
        // count to 2.
        Pen.advance(1000);
        Pen.stroke(page, Pen.PEN, 20, 20, 21, 20);
        assertEquals(2, penClicks[0]);
    }

    /**
     * Finger down, a 650 ms real wait, a move to the same point, then up; the move delivers an
     * event after the wait, so the press is judged before release.
     */
    private void fingerLongPress(float x, float y) throws Exception {
        long down = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_DOWN, x, y, down));
        Thread.sleep(650);
        page.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_MOVE, x, y, down));
        page.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_UP, x, y, down));
    }

    @Test
    public void fingerLongPressSelectsAWordAndTheSelectionBarActsOnIt() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        View controls = controlBar.getChildAt(0);
        ui.inputText("one two");
        // A long press on the first word selects "one", hides the cursor and the control bar, and
        // shows the selection bar without paste while the clipboard is empty.
        fingerLongPress(20, 20);
        assertEquals("one", node.getText().substring(node.selectionStart, node.selectionEnd));
        assertFalse(ui.cursorVisible);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        PopupWindow bar = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(bar.isShowing());
        assertEquals(View.GONE, bar.getContentView().findViewById(R.id.title_selection_paste).getVisibility());

        // Cut puts "one" on the clipboard, closes the bar and brings back the control bar and
        // cursor.
        bar.getContentView().findViewById(R.id.title_selection_cut).performClick();
        assertEquals(" two", node.getText());
        assertEquals("one", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(bar.isShowing());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(ui.cursorVisible);

        fingerLongPress(100, 20);
        // Now that the clipboard holds text, the bar offers paste.
        assertEquals(View.VISIBLE, bar.getContentView().findViewById(R.id.title_selection_paste).getVisibility());
        bar.getContentView().findViewById(R.id.title_selection_copy).performClick();
        assertEquals("two", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        fingerLongPress(100, 20);
        bar.getContentView().findViewById(R.id.title_selection_delete).performClick();
        // Delete removes the selected word, leaving one space; a long press on that space then
        // shows no bar.
        assertEquals(" ", node.getText());
        fingerLongPress(100, 20);
        assertFalse(bar.isShowing());
        ui.inputText("x");
        fingerLongPress(40, 20);
        bar.getContentView().findViewById(R.id.title_selection_paste).performClick();
        // Paste puts the clipboard's "two" ahead of the typed x, giving " twox", and closes the
        // bar.
        assertEquals(" twox", node.getText());
        assertFalse(bar.isShowing());
        fingerLongPress(40, 20);
        bar.getContentView().findViewById(R.id.title_selection_cancel).performClick();
        assertFalse(ui.isSelectWord());
        assertFalse(bar.isShowing());

        clipboard.setPrimaryClip(ClipData.newPlainText("text", "p"));
        // A finger tap while a clip is on the clipboard shows the paste button.
        Pen.stroke(page, Pen.FINGER, 10, 20, 10, 20);
        assertTrue(ui.pasteButtonVisible);
    }

    @Test
    public void inSelectionModeAPenOutsideTheHandlesCancelsTheSelection() throws Exception {
        ui.inputText("one two");
        fingerLongPress(20, 20);
        assertTrue(ui.isSelectWord());
        // A pen tap away from the handles ends the selection and puts the cursor at 6 in "one
        // two".
        Pen.stroke(page, Pen.PEN, 200, 20, 201, 20);
        assertFalse(ui.isSelectWord());
        assertEquals(6, node.cursor);
    }

    /**
     * Sleeps first, so sleepMs is the real time since the previous press. Each event has the given
     * x, y 20 and down time 0, and the result is whether the view judges the press long.
     */
    private boolean press(FreeEditTextBlockView view, int action, float x, long sleepMs) throws Exception {
        Thread.sleep(sleepMs);
        return view.isLongClick(Pen.event(Pen.FINGER, action, x, 20, 0));
    }

    @Test
    public void aStillPressPast600MsIsLongAShortOneIsShortAndDriftRestartsTheLongPressClock() throws Exception {
        // Trace: a 5 px drift released after 100 ms is short; a still press released after 700 ms
        // is long; a 40 px drift makes it neither. The drift to 60 at 300 ms restarts the clock,
        // so the 1 px move 410 ms later is not long though 710 ms have passed since down, while
        // 710 ms after the drift it is.
        FreeEditTextBlockView view = new FreeEditTextBlockView(activity);
        assertFalse(press(view, MotionEvent.ACTION_DOWN, 20, 0));
        assertFalse(press(view, MotionEvent.ACTION_UP, 25, 100));
        assertTrue(view.isShortClick());

        assertFalse(press(view, MotionEvent.ACTION_DOWN, 20, 0));
        assertTrue(press(view, MotionEvent.ACTION_UP, 20, 700));
        assertFalse(view.isShortClick());

        assertFalse(press(view, MotionEvent.ACTION_DOWN, 20, 0));
        assertFalse(press(view, MotionEvent.ACTION_MOVE, 20, 0));
        assertFalse(press(view, MotionEvent.ACTION_MOVE, 60, 0));
        assertFalse(press(view, MotionEvent.ACTION_UP, 60, 100));
        assertFalse(view.isShortClick());

        assertFalse(press(view, MotionEvent.ACTION_DOWN, 20, 0));
        assertFalse(press(view, MotionEvent.ACTION_MOVE, 60, 300));
        assertFalse(press(view, MotionEvent.ACTION_MOVE, 60, 10));
        assertFalse(press(view, MotionEvent.ACTION_MOVE, 61, 400));
        assertTrue(press(view, MotionEvent.ACTION_MOVE, 61, 300));
    }
}
