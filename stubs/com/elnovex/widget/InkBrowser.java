/*
 * Stand-in for the host note engine's page view (outside code): a plain View holding one text block
 * (see TextBlockInputUI), drawn on its fixed grid. Its input connection commits text into the
 * block and turns DEL / ENTER key downs into delete / newline, as an Android editor does.
 */
package com.elnovex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.widget.ui.CompositeUI;
import com.elnovex.widget.ui.TextBlockInputUI;

public class InkBrowser extends View {
    /** The pattern in which the page edits its text block. */
    public static final int TEXT_PATTERN = 1;

    private final TextBlockNode textBlock = new TextBlockNode();
    private final TextBlockInputUI inputUI = new TextBlockInputUI(this, textBlock);
    private final CompositeUI ui = new CompositeUI();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InkBrowser(Context context) {
        super(context);
        ui.add(inputUI);
        setFocusable(true);
        setFocusableInTouchMode(true);
        paint.setTextSize(TextBlockInputUI.CELL_HEIGHT * 0.6f);
    }

    /** The stand-in's page only edits its text block. */
    public int getCurrentPattern() {
        return TEXT_PATTERN;
    }

    /** The stand-in has no dispatch-only mode. */
    public boolean IsOnlyDispatchTouch() {
        return false;
    }

    /** The stand-in has no object selection mode. */
    public boolean isSelectedMode() {
        return false;
    }

    public TextBlockNode getTextPatternNode() {
        return textBlock;
    }

    public CompositeUI getUI() {
        return ui;
    }

    public Object getUI(Class<?> type) {
        return ui.getUI(type);
    }

    /** The stand-in keeps no undo history, so the flag is not kept. */
    public void setModifyForNotUnRedo(boolean modified) {
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                inputUI.inputText(text.toString());
                // As InputConnection specifies: 1 leaves the cursor after the text, 0 before it.
                textBlock.cursor += newCursorPosition > 0 ? newCursorPosition - 1 : newCursorPosition - text.length();
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        inputUI.deleteText();
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        inputUI.inputText("\n");
                    }
                }
                return true;
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = TextBlockInputUI.CELL_WIDTH, h = TextBlockInputUI.CELL_HEIGHT;
        int[][] cells = inputUI.cells();
        for (int i = 0; i < textBlock.text.length(); i++) {
            int[] cell = cells[i];
            if (i >= textBlock.selectionStart && i < textBlock.selectionEnd) {
                paint.setColor(0xFF90CAF9);
                canvas.drawRect(cell[1] * w, cell[0] * h, (cell[1] + 1) * w, (cell[0] + 1) * h, paint);
            }
            paint.setColor(Color.BLACK);
            canvas.drawText(textBlock.text, i, i + 1, cell[1] * w + 2, cell[0] * h + h * 0.75f, paint);
        }
        if (inputUI.cursorVisible) {
            PointF top = inputUI.getCursorTop();
            paint.setColor(Color.BLACK);
            canvas.drawRect(top.x, top.y, top.x + 2, top.y + h, paint);
        }
        if (inputUI.pasteButtonVisible) {
            PointF top = inputUI.getCursorTop();
            paint.setColor(0xFFFFF59D);
            canvas.drawRect(top.x, top.y - h, top.x + 3 * w, top.y, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText("Paste", top.x + 4, top.y - h * 0.3f, paint);
        }
    }
}
