/*
 * Tests the switch view in FreeInputTest, whose child 0 is a TextView that displays the text and
 * child 1 an EditText for editing. Setters reach the children, and a finger tap swaps them and
 * opens the soft keyboard. Moving focus to the free input editor copies the edited text back and
 * swaps them again.
 */
package com.elnovex.view.switchview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovex.freeinputeditor.FreeInputEditText;
import com.elnovex.freeinputeditor.Pen;
import com.elnovex.freeinputeditor.R;
import com.elnovex.host.Device;
import com.elnovex.test.FreeInputTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FreeInputTest's switch view. */
@RunWith(RobolectricTestRunner.class)
public class SwitchEditTextViewTest {

    @Test
    public void touchSwitchesToTheEditorAndLosingFocusCopiesTheTextBack() throws Exception {
        Device.prepare();
        FreeInputTest activity = Device.launch(FreeInputTest.class);
        SwitchEditTextView view = activity.findViewById(R.id.textview);
        // The asserts below check color and hint on the edit child, and size on the display child.
        TextView shown = (TextView) view.getChildAt(0);
        EditText edit = (EditText) view.getChildAt(1);
        final StringBuilder watched = new StringBuilder();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                watched.append('|').append(s);
            }
        });
        view.setText("abc");
        view.setTextColor(0xFF0000FF);
        view.setTextSize(25);
        view.setHint("hint");
        assertEquals("abc", view.getText().toString());
        assertEquals(0xFF0000FF, edit.getCurrentTextColor());
        assertEquals(25f, shown.getTextSize(), 0.01f);
        assertEquals("hint", edit.getHint());

        // A finger tap shows the editor and focuses it with the cursor after "abc" (3), then opens
        // the keyboard.
        Pen.stroke(shown, Pen.FINGER, 5, 5, 5, 5);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, shown.getVisibility());
        assertTrue(edit.hasFocus());
        assertEquals(3, edit.getSelectionStart());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Typing changes only the edit child; the view still reports "abc" until focus leaves.
        edit.append("d");
        assertEquals("abc", view.getText().toString());
        ((FreeInputEditText) activity.findViewById(R.id.free_input_editor)).getEditText().requestFocus();
        // Focus has moved to the free input editor, so the edit is copied back, the display child
        // returns and the keyboard closes.
        assertEquals("abcd", view.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // The watcher fired three times: on setText, once more with "abc", and with "abcd" after
        // the copy back.
        assertEquals("|abc|abc|abcd", watched.toString());
    }
}
