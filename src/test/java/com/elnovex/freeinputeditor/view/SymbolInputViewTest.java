/*
 * Tests SymbolInputView built from a KeyTable, and the rules KeyTable uses to parse key items.
 * table() loads a table by id and asserts it inflated from resources. key() and labels() read the
 * keyboard as the view's first child: a group of rows that each hold Buttons. The private
 * createKeyItem is reached by reflection.
 */
package com.elnovex.freeinputeditor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The symbols keyboard built from assets/symbols.xml, and KeyTable's parsing rules. */
@RunWith(RobolectricTestRunner.class)
public class SymbolInputViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private KeyTable table(int id) {
        KeyTable table = new KeyTable(id);
        assertTrue(table.inflateFromXML(activity.getResources()));
        return table;
    }

    private static Button key(SymbolInputView view, int row, int column) {
        ViewGroup keyboard = (ViewGroup) view.getChildAt(0);
        return (Button) ((ViewGroup) keyboard.getChildAt(row)).getChildAt(column);
    }

    private static List<String> labels(SymbolInputView view, int row) {
        List<String> labels = new ArrayList<String>();
        ViewGroup keys = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(row);
        for (int i = 0; i < keys.getChildCount(); i++) {
            labels.add(((Button) keys.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    @Test
    public void symbolKeysCommitTheirLabelsAndFunctionKeysReportTheirCodes() {
        // Commits are logged as [text] and function keys as #code, so the order of clicks shows in
        // one string.
        final StringBuilder calls = new StringBuilder();
        SymbolInputView view = new SymbolInputView(activity);
        view.setSymbolKeyClickListener(new SymbolInputView.SymbolKeyClickListener() {
            public void functionKeyClicked(int code) {
                calls.append('#').append(code);
            }

            public void commitText(String text) {
                calls.append('[').append(text).append(']');
            }
        });
        view.initializeContext(KeyTable.KEYTABLE_SYMBOLS);
        KeyTable table = table(KeyTable.KEYTABLE_SYMBOLS);
        assertEquals(3, table.getRowItemCount());
        view.inflateInputView(true, table);
        assertTrue(view.isEqualCurrentMode(true, KeyTable.KEYTABLE_SYMBOLS));
        assertEquals(Arrays.asList("!", "@", "#", "$", "%", "&", "*", "(", ")"), labels(view, 0));
        assertEquals(Arrays.asList("Shift", "Space", "More", "Del", "Back"), labels(view, 2));

        // Trace: "@" from row 0, "「" from row 1, a space, then Shift reports 4 and Del reports 1;
        // the More key is disabled.
        key(view, 0, 1).performClick();
        key(view, 1, 0).performClick();
        key(view, 2, 1).performClick();
        key(view, 2, 0).performClick();
        key(view, 2, 3).performClick();
        assertFalse(key(view, 2, 2).isEnabled());
        assertEquals("[@][「][ ]#4#1", calls.toString());

        // Once shifted, the first key shows the full-width "！" and commits it, and Del reports 11
        // instead of 1.
        view.setShifted(true);
        view.setShiftKeyboard();
        assertEquals("！", labels(view, 0).get(0));
        key(view, 0, 0).performClick();
        key(view, 2, 3).performClick();
        assertEquals("[@][「][ ]#4#1[！]#11", calls.toString());

        // Email and internet tables replace the current one; the alphanumeric table leaves the
        // view with no keyboard.
        view.inflateInputView(true, table(KeyTable.KEYTABLE_EMAIL));
        assertEquals(KeyTable.KEYTABLE_EMAIL, view.getKeyTable().getKeyTableID());
        view.inflateInputView(true, table(KeyTable.KEYTABLE_INTERNET));
        assertEquals(KeyTable.KEYTABLE_INTERNET, view.getKeyTable().getKeyTableID());
        view.inflateInputView(true, table(KeyTable.KEYTABLE_ALPHANUM));
        assertNull(view.getKeyboard());
    }

    /**
     * Parses one KeyItem element: next() moves the parser onto its start tag, then createKeyItem
     * is invoked on a fresh symbols table.
     */
    private static Object keyItem(String attributes) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<KeyItem " + attributes + "/>"));
        parser.next();
        Method create = KeyTable.class.getDeclaredMethod("createKeyItem", XmlPullParser.class);
        create.setAccessible(true);
        return create.invoke(new KeyTable(KeyTable.KEYTABLE_SYMBOLS), parser);
    }

    @Test
    public void keyItemNumbersAndSpecialTextsAreParsedByTheirRules() throws Exception {
        // A code may carry a leading @, so "@15" gives 15. The texts -3, -5, -6 and -7 become the
        // characters checked below, while -4 and an empty text stay as written.
        KeyTable.KeyItem key = (KeyTable.KeyItem) keyItem(
                "keytype='2' unshiftcode='@15' shiftcode='7' unshifttext='-3' shifttext='-5'");
        assertEquals(2, key.getKeyType());
        assertEquals(15, key.getUnshiftCode());
        assertEquals(7, key.getShiftCode());
        assertEquals("&", key.getmUnShiftText());
        assertEquals("@", key.getmShiftText());
        key = (KeyTable.KeyItem) keyItem("unshifttext='-6' shifttext='-7'");
        assertEquals("「", key.getmUnShiftText());
        assertEquals("」", key.getmShiftText());
        // A missing code reads as 0.
        assertEquals(0, key.getUnshiftCode());
        key = (KeyTable.KeyItem) keyItem("unshifttext='-4' shifttext=''");
        assertEquals("-4", key.getmUnShiftText());
        assertEquals("", key.getmShiftText());

        // A non-numeric code yields no item. An empty code throws StringIndexOutOfBoundsException,
        // which reflection wraps in InvocationTargetException.
        assertNull(keyItem("unshiftcode='x'"));
        try {
            keyItem("unshiftcode=''");
            throw new AssertionError("an empty number is not a key");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof StringIndexOutOfBoundsException);
        }
    }

    @Test
    public void aRowIsAsWideAsItsKeysAndTheGapsBetweenThem() {
        KeyTable.RowItem row = table(KeyTable.KEYTABLE_SYMBOLS).getRowItem(2);
        // Trace: row 2 has five keys and so four gaps. The true widths are 64, 120, 64, 64 and 64
        // and the false widths 72, 160, 72, 72 and 72, each plus 4 margins. An empty row counts -1
        // gaps, hence -KEY_MARGIN.
        assertEquals(64 + 120 + 64 + 64 + 64 + 4 * KeyTable.KEY_MARGIN, row.getTotalRowWidth(true));
        assertEquals(72 + 160 + 72 + 72 + 72 + 4 * KeyTable.KEY_MARGIN, row.getTotalRowWidth(false));
        KeyTable.RowItem empty = new KeyTable.RowItem();
        empty.setKeyItemList(new ArrayList<KeyTable.KeyItem>());
        assertEquals(-KeyTable.KEY_MARGIN, empty.getTotalRowWidth(true));
    }
}
