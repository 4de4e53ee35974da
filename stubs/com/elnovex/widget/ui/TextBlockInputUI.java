/*
 * Stand-in for the host note engine (outside code): the text block input part of an InkBrowser.
 * It lays the block's text out on a fixed grid of CELL_WIDTH x CELL_HEIGHT cells, a newline or the
 * browser's right edge starting a new row, and does the plain text operation each member names.
 */
package com.elnovex.widget.ui;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.util.ClipBoardUtils;

public class TextBlockInputUI {
    public static final int CELL_WIDTH = 32;
    public static final int CELL_HEIGHT = 48;

    private final View browser;
    private final TextBlockNode node;
    public boolean cursorVisible = true;
    public boolean pasteButtonVisible;
    public boolean selecting;
    private int draggedEnd = -1;

    public TextBlockInputUI(View browser, TextBlockNode node) {
        this.browser = browser;
        this.node = node;
    }

    /** Row and column of the cell before which each offset, 0 to the text's length, sits. */
    public int[][] cells() {
        int columns = browser.getWidth() >= CELL_WIDTH ? browser.getWidth() / CELL_WIDTH : Integer.MAX_VALUE;
        int[][] cells = new int[node.text.length() + 1][];
        int row = 0, column = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new int[] {row, column};
            if (i < node.text.length() && (node.text.charAt(i) == '\n' || column + 1 >= columns)) {
                row++;
                column = 0;
            } else {
                column++;
            }
        }
        return cells;
    }

    public int[] cellOf(int offset) {
        return cells()[offset];
    }

    /** The offset nearest to the point: the last one on its row whose cell starts at or before it. */
    public int offsetAt(float x, float y) {
        int row = (int) Math.max(0, y / CELL_HEIGHT);
        int column = Math.round(Math.max(0, x / CELL_WIDTH));
        int[][] cells = cells();
        int found = -1;
        for (int offset = 0; offset < cells.length; offset++) {
            int[] cell = cells[offset];
            if (cell[0] == row && (cell[1] <= column || found < 0)) {
                found = offset;
            } else if (cell[0] > row) {
                break;
            }
        }
        return found < 0 ? node.text.length() : found;
    }

    public PointF getCursorTop() {
        int[] cell = cellOf(node.cursor);
        return new PointF(cell[1] * CELL_WIDTH, cell[0] * CELL_HEIGHT);
    }

    public PointF getCursorBottom() {
        int[] cell = cellOf(node.cursor);
        return new PointF(cell[1] * CELL_WIDTH, (cell[0] + 1) * CELL_HEIGHT);
    }

    public CharNode getCursorCharNode() {
        return node.cursor > 0 ? new CharNode(node.text.charAt(node.cursor - 1), node.cursor - 1) : null;
    }

    public void inputText(String text) {
        node.text.insert(node.cursor, text);
        node.cursor += text.length();
        cancelSelected();
    }

    public void deleteText() {
        if (node.cursor > 0) {
            node.text.deleteCharAt(--node.cursor);
        }
        cancelSelected();
    }

    public void deleteSelection() {
        node.text.delete(node.selectionStart, node.selectionEnd);
        node.cursor = node.selectionStart;
        cancelSelected();
    }

    public boolean isSelectWord() {
        return node.selectionStart != node.selectionEnd;
    }

    public String getSelectionStringWithBreak() {
        return node.text.substring(node.selectionStart, node.selectionEnd);
    }

    public void paste(Context context) {
        if (ClipBoardUtils.isHasPasteContent(context)) {
            inputText(ClipBoardUtils.clipboardText(context));
        }
    }

    public void setCursor(PointF point) {
        node.cursor = offsetAt(point.x, point.y);
        cancelSelected();
    }

    public void cancelSelected() {
        node.selectionStart = node.selectionEnd = node.cursor;
        browser.invalidate();
    }

    public void hideSelectionStatu() {
        cancelSelected();
    }

    public void setWordSelectionVisiable(boolean visible) {
        if (!visible) {
            cancelSelected();
        }
    }

    public void setSelection(boolean selecting) {
        this.selecting = selecting;
    }

    public void setCursorVisiable(boolean visible) {
        cursorVisible = visible;
        browser.invalidate();
    }

    public boolean showPasteByPen(float x, float y) {
        pasteButtonVisible = ClipBoardUtils.isHasPasteContent(browser.getContext());
        browser.invalidate();
        return pasteButtonVisible;
    }

    public void hidePasteButton() {
        pasteButtonVisible = false;
        browser.invalidate();
    }

    /** Selects the run of letters and digits around the cursor. */
    public void doFingleSelection(TextBlockNode block) {
        int start = block.cursor, end = block.cursor;
        while (start > 0 && Character.isLetterOrDigit(block.text.charAt(start - 1))) {
            start--;
        }
        while (end < block.text.length() && Character.isLetterOrDigit(block.text.charAt(end))) {
            end++;
        }
        block.selectionStart = start;
        block.selectionEnd = end;
        browser.invalidate();
    }

    /** The long-press action: selects the word at the point. */
    public boolean doHandleLongEvent(PointF point) {
        setCursor(point);
        doFingleSelection(node);
        return isSelectWord();
    }

    /** True when the event is within one cell of either end of the selection. */
    public boolean isInStartOrEndArea(MotionEvent event) {
        return isSelectWord() && (nearEnd(event, node.selectionStart) || nearEnd(event, node.selectionEnd));
    }

    private boolean nearEnd(MotionEvent event, int offset) {
        int[] cell = cellOf(offset);
        return Math.abs(event.getX() - cell[1] * CELL_WIDTH) <= CELL_WIDTH
                && Math.abs(event.getY() - (cell[0] + 0.5f) * CELL_HEIGHT) <= CELL_HEIGHT;
    }

    /**
     * Drags the end of the selection that the touch went down on. True for a touch on the block,
     * which here fills the browser.
     */
    public boolean onTextBlockEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            draggedEnd = !isInStartOrEndArea(event) ? -1
                    : nearEnd(event, node.selectionStart) ? 0 : 1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (draggedEnd >= 0) {
                int offset = offsetAt(event.getX(), event.getY());
                int fixed = draggedEnd == 0 ? node.selectionEnd : node.selectionStart;
                node.selectionStart = Math.min(offset, fixed);
                node.selectionEnd = Math.max(offset, fixed);
                draggedEnd = offset <= fixed ? 0 : 1;
                browser.invalidate();
            }
            break;
        default:
            draggedEnd = -1;
        }
        return event.getX() >= 0 && event.getY() >= 0 && event.getX() < browser.getWidth()
                && event.getY() < browser.getHeight();
    }
}
