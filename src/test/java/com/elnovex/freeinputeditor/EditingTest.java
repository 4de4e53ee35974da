/*
 * Drives FreeInputTest's FreeInputEditText through its control bar keys, finger taps and long
 * presses, selection handles and action menu, pen side-key selection and paste, finger scrolling,
 * and its setters. Each test starts from setUp, which prepares the device, launches the activity
 * and keeps the editor, the EditText it shows and the clipboard. Touches are sent directly with
 * Pen.event and Pen.stroke, and private state is read by reflection with field. field and
 * keyboardShown are also used by the other tests in this package.
 */
package com.elnovex.freeinputeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.elnovex.host.Device;
import com.elnovex.test.FreeInputTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** FreeInputTest's editor: control bar, finger editing, selection, scrolling. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private FreeInputTest activity;
    private FreeInputEditText editor;
    private EditText text;
    private ClipboardManager clipboard;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        activity = Device.launch(FreeInputTest.class);
        editor = activity.findViewById(R.id.free_input_editor);
        // getShowView is the EditText the editor displays; assertions on text, selection and
        // scrolling read from it.
        text = (EditText) editor.getEditText().getShowView();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** A private field of the owner or of its superclasses. */
    static Object field(Object owner, String name) {
        // The search walks from the runtime class up through its superclasses and returns the
        // first declared field with that name, so a subclass field hides one of the same name
        // higher up. With no match anywhere it throws IllegalArgumentException carrying the name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (ReflectiveOperationException e) {
                // look further up
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Reads the soft keyboard state recorded by Robolectric's InputMethodManager shadow, not
     * anything drawn on screen.
     */
    static boolean keyboardShown(Context context) {
        return shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }

    /**
     * Sends a finger down at (5,5) in the key's own coordinates, holds it for holdMs of Pen time,
     * releases it with the same down time, then lets 1000 ms pass; holdMs 0 is a plain tap, while
     * longer holds make the key repeat, as the back and space presses below show.
     */
    private void press(int id, long holdMs) {
        View key = activity.findViewById(id);
        long down = android.os.SystemClock.uptimeMillis();
        key.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_DOWN, 5, 5, down));
        Pen.advance(holdMs);
        key.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_UP, 5, 5, down));
        Pen.advance(1000);
    }

    @Test
    public void controlBarKeysInsertDeleteRepeatAndOpenTheKeyboard() {
        editor.setText("ab");
        activity.findViewById(R.id.comma_btn).performClick();
        activity.findViewById(R.id.period_btn).performClick();
        activity.findViewById(R.id.question_mark_btn).performClick();
        assertEquals("ab，。？", editor.getText());
        // The cursor stays after the inserted punctuation: two letters plus three marks gives 5.
        assertEquals(5, editor.getCursorPositon());

        press(R.id.space_btn, 0);
        press(R.id.enter_btn, 0);
        // Space inserts U+3000 and enter inserts a newline.
        assertEquals("ab，。？\u3000\n", editor.getText());
        press(R.id.back_btn, 0);
        assertEquals("ab，。？\u3000", editor.getText());
        // With a range selected, back deletes the whole range rather than one character.
        text.setSelection(0, 2);
        press(R.id.back_btn, 0);
        assertEquals("，。？\u3000", editor.getText());

        text.setSelection(4);
        // Held 310 ms at offset 4, back removes three characters ("。？" and the space), so it
        // repeats while held; held 160 ms, space below adds two.
        press(R.id.back_btn, 310);
        assertEquals("，", editor.getText());
        press(R.id.space_btn, 160);
        assertEquals("，\u3000\u3000", editor.getText());

        activity.findViewById(R.id.input_method_btn).performClick();
        assertTrue(keyboardShown(activity));
    }

    @Test
    public void fingerTapLongPressSelectionModeAndSideKeyPaste() throws Exception {
        // Child 1 of the editor is the overlay, which is hidden while a selection is active and
        // shown again when the selection collapses.
        View overlay = editor.getChildAt(1);
        editor.setText("first\nsecond");
        // The first finger tap puts the cursor at offset 0; a second tap on the same point opens
        // the soft keyboard.
        Pen.stroke(editor, Pen.FINGER, 10, 15, 10, 15);
        assertEquals(0, text.getSelectionStart());
        Pen.stroke(editor, Pen.FINGER, 10, 15, 10, 15);
        assertTrue(keyboardShown(activity));

        long down = android.os.SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_DOWN, 20, 50, down));
        Pen.advance(ViewConfiguration.getLongPressTimeout() + 10);
        editor.dispatchTouchEvent(Pen.event(Pen.FINGER, MotionEvent.ACTION_UP, 20, 50, down));
        assertEquals("second", text.getText().subSequence(text.getSelectionStart(), text.getSelectionEnd()).toString());
        assertEquals(View.GONE, overlay.getVisibility());
        // The action mode and the end handle's popup are read from private fields so the test can
        // drive them directly.
        ActionMode mode = (ActionMode) field(field(text, "selectionActionModeBar"), "mSelectionActionMode");
        View handle = ((PopupWindow) field(field(text, "selectionArrows"), "mEndContainer")).getContentView();
        int[] screen = new int[2];
        text.getLocationOnScreen(screen);
        float y = text.getTotalPaddingTop() + text.getLayout().getLineTop(1) + 10;
        down = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN is placed at offset 12, the end of "second", and MOVE and UP at offset 9, so
            // the end handle is dragged back three characters to give "sec".
            int offset = action == MotionEvent.ACTION_DOWN ? 12 : 9;
            float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(offset);
            // The raw position is the screen point over that offset; offsetLocation then sets the
            // local position to (3,3) inside the handle and leaves the raw position unchanged.
            MotionEvent event = Pen.event(Pen.FINGER, action, screen[0] + x + 3, screen[1] + y + 3, down);
            event.offsetLocation(3 - event.getX(), 3 - event.getY());
            handle.dispatchTouchEvent(event);
        }
        assertEquals("sec", text.getText().subSequence(text.getSelectionStart(), text.getSelectionEnd()).toString());
        // With text selected, the menu offers select all and cut, and, with nothing copied yet in
        // this test, no paste.
        assertNotNull(mode.getMenu().findItem(android.R.id.selectAll));
        assertNotNull(mode.getMenu().findItem(android.R.id.cut));
        assertNull(mode.getMenu().findItem(android.R.id.paste));
        // Copy puts the selection on the clipboard and finishes the action mode, so the bar's
        // field goes back to null.
        assertTrue(mode.getMenu().performIdentifierAction(android.R.id.copy, 0));
        assertEquals("sec", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(field(field(text, "selectionActionModeBar"), "mSelectionActionMode"));

        // Collapsing the selection to a cursor shows the overlay again.
        text.setSelection(3);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Dragging with the pen's side key held selects text and hides the overlay.
        Pen.stroke(editor, Pen.SIDE_KEY, 12, 15, 60, 15);
        assertTrue(text.hasSelection());
        assertEquals(View.GONE, overlay.getVisibility());
        // A side-key tap on the second line opens a popup whose first child pastes; here "sec"
        // lands at the end of the second line.
        Pen.stroke(editor, Pen.SIDE_KEY, 400, 60, 400, 60);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((android.view.ViewGroup) popup.getContentView()).getChildAt(0).performClick();
        assertEquals("first\nsecondsec", editor.getText());

        // A view out of any window gets no action mode, and no bar starts.
        EditText detached = new EditText(activity);
        detached.setText("ab");
        detached.selectAll();
        assertFalse(new com.elnovex.freeinputeditor.component.SelectionActionModeBar(activity, detached).startSelectionActionMode());
    }

    @Test
    public void fingerDragScrollsLongTextWithinTheContent() {
        // Pen.lines(60) makes the text taller than the view; max, the layout height minus the
        // EditText's inner height, is the largest reachable scrollY.
        editor.setText(Pen.lines(60));
        text.setSelection(0);
        Pen.advance(1);
        int max = text.getLayout().getHeight() - (text.getHeight() - text.getPaddingTop() - text.getPaddingBottom());
        assertTrue(max > 0);
        // Dragging up from y 500 to 100 scrolls by the 400 px the finger moved.
        Pen.stroke(editor, Pen.FINGER, 100, 500, 100, 300, 100, 100);
        assertEquals(400, text.getScrollY());
        // Scrolling never goes below 0: from 400, finger moves of down 500, up 480, up 20 and down
        // 500 end at 0 whether clamped at each step (0, 480, 500, 0) or only at the end (-100 at
        // the end).
        Pen.stroke(editor, Pen.FINGER, 100, 0, 100, 500, 100, 20, 100, 0, 100, 500);
        assertEquals(0, text.getScrollY());
        // Five 600 px drags scroll past max in total, and scrollY stops at max.
        for (int i = 0; i < 5; i++) {
            Pen.stroke(editor, Pen.FINGER, 100, 600, 100, 0);
        }
        assertEquals(max, text.getScrollY());
    }

    @Test
    public void editorSettingsApply() throws Exception {
        final StringBuilder changes = new StringBuilder();
        // The listener records only the inserted part of each change, count characters from start,
        // so setText("abc") logs "abc".
        editor.setFreeInputTextChangeListener((s, start, before, count) -> changes.append(s.subSequence(start, start + count)));
        editor.setText("abc");
        assertEquals("abc", editor.getText());
        assertEquals(3, editor.getCursorPositon());
        assertEquals("abc", changes.toString());

        editor.setHint("hint");
        editor.setHintTextColor(0xFF00FF00);
        editor.setTextColor(0xFFFF0000);
        editor.setTextSize(30);
        assertEquals("hint", text.getHint());
        assertEquals(0xFF00FF00, text.getCurrentHintTextColor());
        assertEquals(0xFFFF0000, text.getCurrentTextColor());
        assertEquals(30f, text.getTextSize(), 0.01f);

        editor.setTextFont("FZKT_GB18030.TTF");
        assertNotNull(text.getTypeface());
        assertEquals(com.elnovex.freeinputeditor.utils.TypefaceUtils.getTypeface("FZKT_GB18030.TTF"), text.getTypeface());
        // A font name with no file sets the typeface to null instead of keeping the previous one.
        editor.setTextFont("absent.TTF");
        assertNull(text.getTypeface());

        editor.setCursorDrawableRes(R.drawable.text_select_handle_left);
        // The left-handle drawable used here has an intrinsic width of 20, which shows the cursor
        // drawable was replaced.
        assertEquals(20, text.getTextCursorDrawable().getIntrinsicWidth());

        // With handwriting off, a short pen stroke acts as a tap and moves the cursor to 0 instead
        // of drawing.
        editor.enableHandwriting(false);
        Pen.stroke(editor, Pen.PEN, 9, 20, 10, 20);
        assertEquals(0, editor.getCursorPositon());
        editor.enableHandwriting(true);
        // Read-only mode disables the EditText and hides the overlay and the control bar keys;
        // setModifiable(true) brings them back.
        editor.setModifiable(false);
        assertFalse(text.isEnabled());
        assertEquals(View.GONE, editor.getChildAt(1).getVisibility());
        assertFalse(activity.findViewById(R.id.comma_btn).isShown());
        editor.setModifiable(true);
        assertTrue(text.isEnabled());
        assertTrue(activity.findViewById(R.id.comma_btn).isShown());

        editor.setText("");
        editor.setStrokeWidth(20);
        editor.setFingerDrawEnabled(true);
        editor.setCandidateViewContainer(null);
        editor.setCandidateWindowHOffset(10);
        Pen.stroke(editor, Pen.FINGER, HandwritingTest.HORIZONTAL);
        // With stroke width 20, the horizontal line at y 100 also inks y 108, 8 px from its
        // centre, and it is drawn by a finger because finger drawing was turned on.
        assertEquals(activity.getResources().getColor(R.color.free_input_stoke_color), HandwritingTest.pixel(editor, 150, 108));
        Pen.waitFor(() -> field(editor, "candidateWindow") != null);
        PopupWindow popup = (PopupWindow) field(editor, "candidateWindow");
        assertTrue(popup.isShowing());
        int[] location = new int[2];
        editor.getLocationInWindow(location);
        // The offset of 10 set above moves the popup's y down by 10 from the point where it would
        // sit just above the editor.
        assertEquals(location[1] - popup.getHeight() + 10,
                ((android.view.WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).y);
        assertEquals("一", HandwritingTest.labels((android.view.ViewGroup) popup.getContentView().findViewById(R.id.candbar_text)).get(0));
    }
}
