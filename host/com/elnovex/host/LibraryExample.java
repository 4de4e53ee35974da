/*
 * Builds a demo activity that stacks a FreeEditTextView, a page where a FreeInputEditTextBlock
 * lies over an InkBrowser, a container for the block's control bar, and a symbols keyboard. It
 * then shows the activity through Device and saves a screenshot. The symbol keys reach the text
 * view only through the click listener set in onCreate, which inserts text or handles the shift
 * and delete function codes.
 */
package com.elnovex.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elnovex.freeinputeditor.FreeEditTextView;
import com.elnovex.freeinputeditor.FreeInputEditTextBlock;
import com.elnovex.freeinputeditor.view.KeyTable;
import com.elnovex.freeinputeditor.view.SymbolInputView;
import com.elnovex.widget.InkBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, for the parts FreeInputTest does not show: a FreeInputEditTextBlock over
 * the host's InkBrowser with its control bar, a FreeEditTextView, and a SymbolInputView showing the
 * symbols table whose keys type into the FreeEditTextView. Run: mvn test -Dtest=LibraryExample; it
 * writes target/LibraryExample.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * Static and public, so Robolectric can build it from the class alone; a non-static inner
     * class would need an enclosing instance.
     */
    public static class ExampleActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);

            final FreeEditTextView editText = new FreeEditTextView(this);
            editText.setText("FreeEditTextView");
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the text view spans the
            // width and is only as tall as its text.
            root.addView(editText, -1, -2);

            FrameLayout page = new FrameLayout(this);
            InkBrowser browser = new InkBrowser(this);
            FreeInputEditTextBlock block = new FreeInputEditTextBlock(this);
            page.addView(browser);
            // Added after the browser, the block is drawn on top of it in the FrameLayout.
            page.addView(block);
            // Height 0 with weight 1 gives the page all the vertical space that the wrapped rows
            // above and below leave over.
            root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
            FrameLayout controlBar = new FrameLayout(this);
            root.addView(controlBar, -1, -2);
            // The block edits the browser's text, and its control bar goes into controlBar, which
            // sits below the page.
            block.setEditableText(browser);
            block.setControlBarViewContainer(controlBar, new FrameLayout.LayoutParams(-1, -2));

            final SymbolInputView symbols = new SymbolInputView(this);
            symbols.initializeContext(KeyTable.KEYTABLE_SYMBOLS);
            // The table is inflated from the app's resources and handed to the view, after
            // initializeContext was given the same table id.
            KeyTable table = new KeyTable(KeyTable.KEYTABLE_SYMBOLS);
            table.inflateFromXML(getResources());
            symbols.inflateInputView(true, table);
            symbols.setSymbolKeyClickListener(new SymbolInputView.SymbolKeyClickListener() {
                @Override
                public void functionKeyClicked(int code) {
                    // Shift flips the shifted flag and then reloads the keyboard so the keys
                    // follow the new flag.
                    if (code == SymbolInputView.KEYFUNC_SHIFT) {
                        symbols.setShifted(!symbols.isShifted());
                        symbols.setShiftKeyboard();
                    } else if (code == 1) {
                        editText.delete(1);
                    }
                }

                @Override
                public void commitText(String text) {
                    // Text goes in at the selection end, so with a range selected it lands after
                    // the range instead of replacing it.
                    editText.getText().insert(editText.getSelectionEnd(), text);
                }
            });
            root.addView(symbols, -1, -2);
            setContentView(root);
        }
    }

    @Test
    public void run() throws Exception {
        // prepare runs first so the decoder binding and the font files exist when the activity is
        // created.
        Device.prepare();
        ExampleActivity activity = Device.launch(ExampleActivity.class);
        System.out.println("Wrote " + Device.screenshot(activity, "LibraryExample.png").getAbsolutePath());
    }
}
