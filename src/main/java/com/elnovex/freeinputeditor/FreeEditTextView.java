package com.elnovex.freeinputeditor;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elnovex.freeinputeditor.component.SelectionActionModeBar;
import com.elnovex.freeinputeditor.component.SelectionArrows;
import com.elnovex.freeinputeditor.component.SideKeyActionPopup;
import com.elnovex.freeinputeditor.utils.ClipboardUtil;
import com.elnovex.freeinputeditor.utils.TouchEventUtil;
import com.elnovex.freeinputeditor.view.EditableText;

public class FreeEditTextView extends EditText implements SelectionArrows.OnSelectionArrowDragListener,
        TouchEventUtil.TouchEventListener {

    /**
     * Defaults to true. When false, taps below the text never append a newline.
     */
    public void setEnabledTouchInsertNL(boolean enable) {
        touchInsertNewline = enable;
    }

    private EditableText.ClickEventListener clickEventListener;

    public void setClickEventistener(EditableText.ClickEventListener l) {
        clickEventListener = l;
    }

    public static class PositionInfo {
        int x;
        int y;
        int height;

        public PositionInfo(int x, int y, int height) {
            this.y = y;
            this.x = x;
            this.height = height;
        }

    }

    public interface FreeEditTextListener {
        void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter);

        void onSelectionChanged(int selStart, int selEnd);

        void onScrollChanged(int vert, int oldVert);

        void onToSelectionMode();

        void onToNormalMode();
    }

    private TouchEventUtil touchEventUtil; // the utility of handling touch event

    private SelectionActionModeBar selectionActionModeBar;

    private SelectionArrows selectionArrows;

    private SideKeyActionPopup sideKeyPopup;

    private FreeEditTextListener editTextListener;

    private boolean inSelectionMode; // true if we have enter into selection mode.

    private int maxScrollY; // the max value of scroll positon that can achieve.

    private boolean touchInsertNewline  = true;

    public FreeEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponents();
    }

    public FreeEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    public FreeEditTextView(Context context) {
        super(context);
        initComponents();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMaxScrollY();
    }

    /**
     * With a selection, the arrows follow layout changes; otherwise the side key popup does.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (hasSelection()) {
            selectionArrows.updatePosBySelection();
        } else {
            sideKeyPopup.updatePosition();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // if view is detached from window, the selection arrows and side key popup should hide.
        selectionArrows.dismiss();
        sideKeyPopup.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * This can run from the EditText constructor before initComponents, so sideKeyPopup may still
     * be null here. inSelectionMode is false at that point.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        updateMaxScrollY();

        if (editTextListener != null) {
            editTextListener.onTextChanged(text, start, lengthBefore, lengthAfter);
        }

        // When we delete all the text in selection mode,
        // we should exit seletion mode here.
        if (inSelectionMode && !hasSelection()) {
            exitSelectionMode();
        }

        // hide side key popup when text has changed.
        if (sideKeyPopup != null) {
            sideKeyPopup.dismiss();
        }
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        if (editTextListener != null) {
            editTextListener.onScrollChanged(vert, oldVert);
        }
        // update selection arrows positions.
        selectionArrows.updatePosBySelection();
        sideKeyPopup.updatePosition();
    }

    /**
     * Like onTextChanged, this can run before initComponents, which is why the fields are
     * null-checked.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (editTextListener != null) {
            editTextListener.onSelectionChanged(selStart, selEnd);
        }

        if (selectionArrows != null) {
            selectionArrows.updatePosBySelection();
        }

        if (!this.hasSelection()) {

            // When we touch down and move to line start or end, selStart ==
            // selEnd, we should do nothing here.
            if (touchEventUtil != null && !touchEventUtil.isTouching()) {

                // When we touch down on selection arrow and
                // selStart==selEnd==the position we clicked.
                // we should ignore this situation.
                if (selectionArrows != null && !selectionArrows.isTouchArrow()) {
                    // When we delete all the text,or we do some click,we should
                    // exit selection mode.
                    exitSelectionMode();
                }

            }
        } else {
            if (sideKeyPopup != null) {
                sideKeyPopup.dismiss();
            }
        }

    }

    /**
     * Every touch goes to TouchEventUtil, which calls back onPenTouch, onFingerClick, onLongClick
     * and the rest. EditText's own touch handling never runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchEventUtil.touch(ev);
    }

    /**
     * Consumes every pen event but acts only on ACTION_UP.
     */
    @Override
    public boolean onPenTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // The selected range should change
            setSelection(getOffsetAt(ev.getX(), ev.getY()));

            // hide side key popup.
            sideKeyPopup.dismiss();

            // Move the focus on EditText
            requestFocus();

            // touch up insert a new line when the y of event is more than
            // the height of layout;
            insertNewlineIfNeeded(ev);
        }
        return true;
    }

    @Override
    public void onFingerClick(MotionEvent ev) {

        // Tapping the offset where the cursor already sits toggles the soft keyboard; any other
        // tap moves the cursor.
        if (getSelectionEnd() == getOffsetAt(ev.getX(), ev.getY())) {// If the user query the cursor position position
            // again,then show the input method
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            // move the cursor to the clicked position
            selectAt(ev.getX(), ev.getY());
        }

        // hide side key popup.
        sideKeyPopup.dismiss();
        // touch up insert a new line when the y of event is more than
        // the height of layout;
        insertNewlineIfNeeded(ev);
        if (clickEventListener != null) {
            clickEventListener.onFiguerClicked();
        }

    }

    @Override
    public void onSideKeyClick(MotionEvent ev) {
        if (clickEventListener != null) {
            clickEventListener.onSideKeyClicked();
        }

    }

    @Override
    public void onLongClick(float x, float y) {
        Layout layout = getLayout();

        int line = getLineForY(y);
        int start = layout.getLineStart(line);
        int end = layout.getLineEnd(line);
        // keep the trailing line break out of the selection
        if (end > 0 && end > start) {
            CharSequence text = this.getText();
            if (text.charAt(end - 1) == '\n') {
                end--;
            }
        }

        // select the line text
        setSelection(start, end);

        if (hasSelection()) {
            // if has selection after long click,we should enter into selection
            // mode
            enterSelectionMode();
        } else {
            // show clipboard popup.
            showClipboardPopup();
        }
    }

    /**
     * show clipboard if the clipboard is not empty.
     */
    void showClipboardPopup() {
        // An already showing popup is only moved. A hidden one opens only when the clipboard has
        // content.
        if (sideKeyPopup.isShowing()) {
            sideKeyPopup.updatePosition();
        } else {
            if (ClipboardUtil.hasContent(mContext)) {
                // if the clipboard is not empty,we should show this popup
                sideKeyPopup.show();
            }

        }
    }

    @Override
    public boolean onSideKeyTouch(MotionEvent ev) {

        switch (ev.getAction()) {

        // user is using finger to select word
            case MotionEvent.ACTION_DOWN: {
                // Starts a fresh selection at the touched point and hides the arrows while
                // dragging.
                selectAt(ev.getX(), ev.getY());
                selectionArrows.dismiss();
            }
                break;

            // extend the selection to the touched position
            case MotionEvent.ACTION_MOVE: {
                // The anchor stays at getSelectionStart(), so dragging above it leaves start after
                // end.
                setSelection(getSelectionStart(), getOffsetAt(ev.getX(), ev.getY()));
            }
                break;
            case MotionEvent.ACTION_UP:
                if (hasSelection()) {
                    // Enter into selection mode if word has been selected.
                    enterSelectionMode();
                } else {
                    // Exit selection mode if word has not been selected.
                    exitSelectionMode();
                }
                break;
        }
        return true;
    }

    /**
     * Clamps vertical scroll to 0..maxScrollY and returns true when it had to clamp; dx passes
     * through unchanged. Example: scrollY 100, maxScrollY 150, dy 80 becomes 50 and returns true.
     */
    @Override
    public boolean onScrollBy(int dx, int dy) {

        boolean overScroll = false;
        if (mScrollY + dy > maxScrollY) {
            overScroll = true;
            dy = maxScrollY - mScrollY;
        } else if (mScrollY + dy < 0) {
            overScroll = true;
            dy = -mScrollY;
        }
        scrollBy(dx, dy);
        return overScroll;
    }

    @Override
    public void onScrollFling(int vy) {
    }

    @Override
    public void onSelectionArrowDragFinish() {
        if (!hasSelection()) {
            exitSelectionMode();
        }
    }

    public void setEditTextChangeListener(FreeEditTextListener l) {
        editTextListener = l;
    }

    /*
     * API Methods
     */

    public void deleteSelection() {
        // The bounds are ordered first because dragging with the side key can leave start after
        // end.
        int start = this.getSelectionStart();
        int end = this.getSelectionEnd();
        if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }
        this.getEditableText().delete(start, end);
    }

    /**
     * Removes up to length chars before the selection end, never going past offset 0. Example: end
     * 3 with length 5 deletes 0 to 3; at end 0 nothing is removed.
     */
    public void delete(int length) {
        int end = this.getSelectionEnd();
        if (end - length < 0) {
            length = end;
        }

        if (end != 0) {
            this.getEditableText().delete(end - length, end);
        }
    }

    /**
     * Gets the position information of the given offset,it returns null if can not found the layout.
     * 
     * @return the information of the offset position
     */
    public PositionInfo getOffsetPositonInfo(int offset) {
        // Coordinates come straight from the Layout, so padding and scroll are not included.
        // Returns null before layout.
        Layout layout = this.getLayout();
        if (layout != null) {
            final int line = layout.getLineForOffset(offset);

            final int top = layout.getLineTop(line);
            final int bottom = layout.getLineBottom(line);
            final int x = (int)layout.getPrimaryHorizontal(offset);
            return new PositionInfo(x, top, bottom - top);
        }
        return null;
    }

    /*
     * Inner Methods
     */
    private void exitSelectionMode() {

        // The early return makes onToNormalMode fire once per selection session.
        if (!inSelectionMode) {
            return;
        }

        inSelectionMode = false;

        if (selectionActionModeBar != null) {
            selectionActionModeBar.stopSelectionActionMode();
        }

        if (selectionArrows != null) {
            selectionArrows.dismiss();
        }

        if (editTextListener != null) {
            editTextListener.onToNormalMode();
        }
    }

    /**
     * Arrows are reshown before the guard. Entering again while already in selection mode restores
     * them without restarting the action bar or notifying again.
     */
    private void enterSelectionMode() {

        if (!selectionArrows.isShowing()) {
            selectionArrows.show();
        }

        if (inSelectionMode) {
            return;
        }

        inSelectionMode = true;

        selectionActionModeBar.startSelectionActionMode();

        if (editTextListener != null) {
            editTextListener.onToSelectionMode();
        }
    }

    private void selectAt(float x, float y) {
        setSelection(getOffsetAt(x, y));
        requestFocus();
    }

    /**
     * Maps a view y into layout space: drop the top padding, clamp into the view, add the scroll.
     * Example: with paddingTop 10, y 5 becomes 0. Needs a layout.
     */
    private int getLineForY(float y) {
        y = Math.max(0, y - getTotalPaddingTop());// y >= 0
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);// y < bottom limit
        y += getScrollY();
        Layout layout = getLayout();
        return layout.getLineForVertical((int)y);
    }

    /**
     * Applies the same mapping to x, then takes the offset nearest to it on that line.
     */
    private int getOffsetAt(float x, float y) {
        int line = getLineForY(y);
        x = Math.max(0, x - getTotalPaddingLeft());// x >= 0
        x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);// x < right limit
        x += getScrollX();
        Layout layout = getLayout();
        return layout.getOffsetForHorizontal(line, x);
    }

    private int getContentHeight() {
        if (getLayout() != null) {
            return getLayout().getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Example: layout height 1200, view height 800, padding 20 top and bottom give 1200 - 760 =
     * 440. Content shorter than the view gives 0.
     */
    private void updateMaxScrollY() {
        maxScrollY =
                Math.max(0, getContentHeight()
                        - (getHeight() - mPaddingBottom - mPaddingTop));
    }

    private void initComponents() {

        touchEventUtil = new TouchEventUtil(this);
        touchEventUtil.setTouchEventListener(this);

        selectionActionModeBar = new SelectionActionModeBar(mContext, this);

        selectionArrows = new SelectionArrows(this);
        selectionArrows.setOnArrowDragListener(this);

        sideKeyPopup = new SideKeyActionPopup(this);
    }

    /**
     * Appends only on ACTION_UP below the text and only when the last line is not empty. The
     * appended '\n' leaves an empty last line, so repeated taps add at most one. lastLineNum falls
     * back to 0 for a layout with no lines.
     */
    private void insertNewlineIfNeeded(MotionEvent ev) {
        Layout layout = this.getLayout();

        if (touchInsertNewline && ev.getAction() == MotionEvent.ACTION_UP) {
            int lastLineNum = layout.getLineCount() - 1;

            if (lastLineNum < 0) {
                lastLineNum = 0;
            }

            if ((ev.getY() - getTotalPaddingTop() + getScrollY() > layout.getHeight())
                    && (layout.getLineStart(lastLineNum) != layout.getLineEnd(lastLineNum))) {
                // just append a '\n'
                this.append("\n");
            }
        }
    }
}
