/*
 * Checks that a FreeInputEditText whose editable text is an EditableTextBlock around an InkBrowser
 * sends everything into the browser's text block node. That covers setText, handwriting commits,
 * candidate replacement, control bar keys and deleting a word selection. It also checks where the
 * floating candidate window opens relative to the block's cursor, and that tapping elsewhere hides
 * the control bar. The test goes through FreeInputTest's window, so Device.prepare runs before
 * launch.
 */
package com.elnovex.freeinputeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.host.Device;
import com.elnovex.test.FreeInputTest;
import com.elnovex.widget.InkBrowser;
import com.elnovex.widget.ui.TextBlockInputUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FreeInputEditText writing into an InkBrowser's text block through EditableTextBlock. */
@RunWith(RobolectricTestRunner.class)
public class EditableTextBlockTest {

    @Test
    public void recognizedTextControlBarAndCandidatesGoToTheTextBlock() throws Exception {
        Device.prepare();
        FreeInputTest activity = Device.launch(FreeInputTest.class);
        FreeInputEditText editor = activity.findViewById(R.id.free_input_editor);
        InkBrowser browser = new InkBrowser(activity);
        editor.setEditableText(new EditableTextBlock(activity, browser));
        // With no container, candidates appear in a popup window, which the editor keeps in its
        // candidateWindow field once it exists.
        editor.setCandidateViewContainer(null);
        View controlBar = (View) EditingTest.field(editor, "controlBarView");
        assertTrue(browser.isShown());
        assertTrue(browser.hasFocus());
        assertEquals(View.VISIBLE, controlBar.getVisibility());
        TextBlockNode node = browser.getTextPatternNode();
        TextBlockInputUI ui = (TextBlockInputUI) browser.getUI(TextBlockInputUI.class);
        editor.setText("ab");
        assertEquals("ab", node.getText());
        Pen.advance(100);

        Pen.stroke(editor, Pen.PEN, HandwritingTest.HORIZONTAL);
        Pen.waitFor(() -> EditingTest.field(editor, "candidateWindow") != null);
        PopupWindow popup = (PopupWindow) EditingTest.field(editor, "candidateWindow");
        int[] location = new int[2];
        editor.getLocationInWindow(location);
        PointF cursor = ui.getCursorTop();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The popup starts at the cursor but is pulled left so its right edge never passes the
        // editor's; e.g. editor at x 0 with width 600, cursor x 550 and popup width 200 give x =
        // min(550, 400) = 400.
        assertEquals(Math.min(location[0] + (int) cursor.x, location[0] + editor.getWidth() - popup.getWidth()), params.x);
        // The popup's bottom edge sits on the cursor's top.
        assertEquals(location[1] + (int) cursor.y - popup.getHeight(), params.y);

        Pen.advance(500);
        // After the round-end pause, the first candidate for the horizontal stroke is committed as
        // a third character.
        Pen.waitFor(() -> node.getText().length() == 3);
        assertEquals("ab一", node.getText());
        ViewGroup candidates = popup.getContentView().findViewById(R.id.candbar_text);
        String other = HandwritingTest.labels(candidates).get(1);
        // Child 2 carries the second label, the one saved in other; clicking it replaces the
        // committed character.
        candidates.getChildAt(2).performClick();
        assertEquals("ab" + other, node.getText());

        tap(activity.findViewById(R.id.comma_btn));
        assertEquals("ab" + other + "，", node.getText());
        tap(activity.findViewById(R.id.back_btn));
        assertEquals("ab" + other, node.getText());
        // The finger word selection covers the whole text, so one back press below clears it.
        ui.doFingleSelection(node);
        assertTrue(ui.isSelectWord());
        tap(activity.findViewById(R.id.back_btn));
        assertEquals("", node.getText());

        // A tap outside the browser takes focus away, and the control bar becomes invisible rather
        // than gone.
        tap(activity.findViewById(R.id.textview));
        assertFalse(browser.hasFocus());
        assertEquals(View.INVISIBLE, controlBar.getVisibility());
    }

    /** A finger tap given to the activity's window where the view shows. */
    private static void tap(View view) {
        // The tap is a one-point finger stroke sent to the root view, 5 px inside the view's
        // top-left corner, followed by 1000 ms of Pen time.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Pen.stroke(view.getRootView(), Pen.FINGER, at[0] + 5, at[1] + 5, at[0] + 5, at[1] + 5);
        Pen.advance(1000);
    }
}
