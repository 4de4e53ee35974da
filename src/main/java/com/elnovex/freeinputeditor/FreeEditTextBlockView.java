/*
 * Bridges touch input on an InkBrowser to its text-block editing UI, detecting long presses and
 * short taps and switching between cursor and selection modes. setFreeEditView registers this
 * object as the browser's touch listener. From then on, onTouch feeds each MotionEvent through
 * isLongClick, whose timing fields persist across the events of one gesture. Almost every action
 * looks up the browser's TextBlockInputUI and forwards to it, doing nothing or returning a default
 * when that UI is absent. Selection state is kept in selectionMode and reported through
 * OnTextSelectModeListener.
 */
package com.elnovex.freeinputeditor;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.util.ClipBoardUtils;
import com.elnovex.freeinputeditor.textblockcomponent.TextBlockSelectionActionModeBar;
import com.elnovex.freeinputeditor.textblockcomponent.TextBlockSelectionArrows;
import com.elnovex.freeinputeditor.utils.Clicker;
import com.elnovex.freeinputeditor.utils.TouchEventUtil;
import com.elnovex.penpanel.PenManager;
import com.elnovex.widget.InkBrowser;
import com.elnovex.widget.ui.CompositeUI;
import com.elnovex.widget.ui.TextBlockInputUI;

public class FreeEditTextBlockView implements View.OnTouchListener,
        TextBlockSelectionArrows.OnTextBlockSelectionArrowDragListener, TouchEventUtil.TouchEventListener {
    private InkBrowser inkBrowser;
    private TextBlockSelectionActionModeBar selectionActionModeBar;
    private OnTextSelectModeListener selectModeListener;
    // 长按事件
    private final Clicker pressClicker = new Clicker();
    /**
     * Threshold in milliseconds, used both as the minimum hold for a long press and as the maximum
     * duration of a short tap.
     */
    private final static long LONG_PRESS_TIMEOUT = 600;

    /**
     * While true, onTouch skips all text-block handling; it is cleared on the next ACTION_UP that
     * reaches the non-text branch and is not only being dispatched.
     */
    public boolean isScrawlPen = false;

    public FreeEditTextBlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        initialize(context);

    }

    public FreeEditTextBlockView(Context context, AttributeSet attrs) {
        initialize(context);
    }

    public FreeEditTextBlockView(Context context) {
        initialize(context);
    }

    /**
     * Must be called before touches or most other methods are used, since they dereference
     * inkBrowser.
     */
    public void setFreeEditView(InkBrowser inkBrowser) {
        this.inkBrowser = inkBrowser;
        this.inkBrowser.setOnTouchListener(this);
    }

    public InkBrowser getShowView() {
        return inkBrowser;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Text-block handling applies only when the browser reports pattern 1, is not in
        // only-dispatch mode and no scrawl pen is active; otherwise false lets the browser handle
        // the event itself.
        if (inkBrowser != null && inkBrowser.getCurrentPattern() == 1
                && !inkBrowser.IsOnlyDispatchTouch() && !isScrawlPen) {

            // The isSelectWord check matters because isLongClick keeps returning true on later
            // MOVE events while the finger stays still; once the first long press has created a
            // selection, those events fall through to normal handling instead of re-running the
            // selection.
            if (isLongClick(event) && !isSelectWord()) {
                setTextBlockCursor(event.getX(), event.getY());
                onFingleLongPress();
                return true;
            } else {
                // Called for every action, so the input UI sees the whole gesture; its result
                // decides whether the event is consumed.
                boolean isInTouchSelectArea = onTextBlockTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isSelectWord()) {
                        // 设置可选状态
                        setCursorVisiable(false);
                        toSelectionMode();
                    } else {
                        clearSelectionMode();
                        // A paste offer is tried only for a short tap whose button state is not
                        // the pen's selection status; if it is shown, the event is consumed before
                        // the cursor is hidden.
                        if (isShortClick() && event.getButtonState() != PenManager.SELECTION_STATUS) {
                            if (showPasteByPen(event.getX(), event.getY())) {

                                return true;
                            }
                        }
                        setCursorVisiable(false);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (inkBrowser.isSelectedMode()) {
                        // consume the down event while in selected mode
                        isInTouchSelectArea = true;
                    }
                }
                return isInTouchSelectArea;
            }

        } else {
            // ACTION_UP here ends a scrawl-pen stroke, so the next gesture is checked for text
            // handling again.
            if (!inkBrowser.IsOnlyDispatchTouch()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isScrawlPen = false;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScrollBy(int dx, int dy) {

        // we forbid scroll FreeEditText by hands
        return false;
    }

    @Override
    public void onScrollFling(int velocityY) {

    }

    @Override
    public void onSelectionArrowDragFinish() {

    }

    public void deleteSelection() {
        deleteSelectWord();
    }

    /**
     * Issues one single-step deletion per count, so zero or a negative length deletes nothing.
     */
    public void delete(int length) {
        for (int i = 0; i < length; i++) {
            deleteTextBlockContent();
        }
    }

    public void setTextOnFocusChangeListener(OnTextSelectModeListener l) {
        selectModeListener = l;
    }

    /**
     * Truncates the cursor top to ints and takes the height as the truncated top-to-bottom
     * distance, e.g. top (10.7, 20.2) and bottom y 44.9 give x 10, y 20, height 24. Returns null
     * if either end is unavailable.
     */
    public CursorInfo getCursorPositonInfo() {
        PointF topPos = getCursorTop();
        PointF bottomPos = getCursorBottom();
        if (topPos != null) {
            int x = (int) topPos.x;
            int y = (int) topPos.y;
            if (bottomPos != null) {
                return new CursorInfo(x, y, (int) (bottomPos.y - topPos.y));

            }
        }
        return null;
    }

    public interface OnTextSelectModeListener {

        public void onSelectMode(boolean selectMode);

    }

    /**
     * Stops the action bar without notifying the listener, unlike cancelSelectionMode, which
     * notifies but leaves the bar alone.
     */
    private void clearSelectionMode() {
        selectionMode = false;
        if (selectionActionModeBar != null) {
            selectionActionModeBar.stopSelectionActionMode();
        }

    }

    /**
     * Expects setTextOnFocusChangeListener to have been called, because the listener is notified
     * unconditionally.
     */
    public void toSelectionMode() {
        selectionMode = true;
        selectionActionModeBar.startSelectionActionMode();
        selectModeListener.onSelectMode(selectionMode);
    }

    public void cancelSelectionMode() {
        selectionMode = false;
        selectModeListener.onSelectMode(selectionMode);
    }

    public boolean getSelectionMode() {
        return selectionMode;
    }

    /**
     * Cursor position in the input UI's coordinates, with height spanning the cursor's top and
     * bottom points.
     */
    public static class CursorInfo {
        int x;
        int y;
        int height;

        public CursorInfo(int x, int y, int height) {
            this.y = y;
            this.x = x;
            this.height = height;
        }
    }

    private boolean selectionMode;

    /**
     * Passes the default display density to pressClicker; tapClicker is not given a density here.
     */
    private void initialize(Context context) {
        selectionActionModeBar = new TextBlockSelectionActionModeBar(context, R.layout.free_input_up_action_bar,
                this);
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        pressClicker.setDensity(metrics.density);
    }

    public boolean isShowSelectionPopup() {
        return selectionActionModeBar.isShowing();
    }

    public void dismissPopup() {
        if (selectionActionModeBar != null) {
            selectionActionModeBar.dismiss();
        }
    }

    /**
     * Restarted whenever movement breaks the hold, whereas pressStartTime stays at the original
     * touch-down and times the short tap.
     */
    private long longPressStartTime = 0;

    private long pressStartTime = 0;// 按下时间

    /**
     * Computed on ACTION_UP by isLongClick and read afterwards through isShortClick, so it
     * reflects the most recent completed gesture.
     */
    private boolean shortClick = false;

    /**
     * Traces the whole gesture from touch-down without restarting, unlike pressClicker, which
     * restarts its trace when the finger moves off its hold point.
     */
    private final Clicker tapClicker = new Clicker();

    /**
     * Returns true as soon as a hold exceeds the timeout, either on a MOVE or on the UP. Example:
     * down at 0 ms with no movement and UP at 650 ms gives true, while UP at 500 ms gives false
     * and marks a short tap instead.
     */
    public boolean isLongClick(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Record the start time, or the initial time.
            longPressStartTime = System.currentTimeMillis();
            pressStartTime = System.currentTimeMillis();
            pressClicker.stratTrace(ev.getX(), ev.getY());
            tapClicker.stratTrace(ev.getX(), ev.getY());
            shortClick = false;
            break;
        case MotionEvent.ACTION_UP:
            tapClicker.trace(ev.getX(), ev.getY());
            long press_time = System.currentTimeMillis() - pressStartTime;
            if (tapClicker.isClick() && press_time < LONG_PRESS_TIMEOUT) {
                shortClick = true;
            } else {
                shortClick = false;
            }
            // Measured from the last restart, so a finger that wandered and then held still for
            // over 600 ms still counts as a long press.
            long time = System.currentTimeMillis() - longPressStartTime;
            if (pressClicker.isClick() && time > LONG_PRESS_TIMEOUT) {
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            tapClicker.trace(ev.getX(), ev.getY());
            long timeS = System.currentTimeMillis() - longPressStartTime;
            // Movement that breaks the click restarts both the timer and the trace at the current
            // point rather than cancelling the long press outright.
            if (!pressClicker.isClick()) {
                longPressStartTime = System.currentTimeMillis();
                pressClicker.stratTrace(ev.getX(), ev.getY());
                // reset the recorded time,because the position has
                // changed.
            } else {
                if (timeS < LONG_PRESS_TIMEOUT) {
                    pressClicker.trace(ev.getX(), ev.getY());
                } else if (timeS >= LONG_PRESS_TIMEOUT) {
                    return true;
                }
            }
            break;
        }
        return false;
    }

    public boolean isShortClick() {
        return shortClick;
    }

    /**
     * Only non-finger tools count: a pen touching down while words are selected drops the
     * selection.
     */
    public void isNotFingleLongClick(MotionEvent event) {
        if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) {
            // 取消框选按钮
            if (event.getAction() == MotionEvent.ACTION_DOWN && isSelectWord()) {
                cancelSelected();
            }
        }
    }

    @Override
    public void onFingerClick(MotionEvent ev) {

    }

    /**
     * Returning true from these listener callbacks reports the event as handled without doing
     * anything here.
     */
    @Override
    public boolean onPenTouch(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onSideKeyTouch(MotionEvent event) {
        return true;
    }

    @Override
    public void onLongClick(float x, float y) {
    }

    @Override
    public void onSideKeyClick(MotionEvent ev) {

    }

    /**
     * Copies the selection including line breaks. When keepSelection is false, the selection is
     * hidden and the cursor shown again; nothing happens when no word is selected.
     */
    public void copy(boolean keepSelection) {
        if (isSelectWord()) {
            TextBlockInputUI ui = (TextBlockInputUI)((CompositeUI)inkBrowser.getUI()).
                getUI(TextBlockInputUI.class);
            ClipBoardUtils.copy(inkBrowser.getContext(),
            		ui.getSelectionStringWithBreak());
            if (!keepSelection) {
                // 恢复光标
                ui.setWordSelectionVisiable(false);
                ui.setCursorVisiable(true);
            }
        }
    }

    /**
     * Copies with the selection kept, because deleteSelection below still needs it.
     */
    public void cut() {
        copy(true);
        if (isSelectWord()) {
            TextBlockInputUI ui = (TextBlockInputUI)((CompositeUI)inkBrowser.getUI()).
                getUI(TextBlockInputUI.class);
            ui.deleteSelection();

            // 恢复光标
            ui.setWordSelectionVisiable(false);
            ui.setCursorVisiable(true);
        }
    }

    public void paste() {
        TextBlockInputUI ui = (TextBlockInputUI)((CompositeUI)inkBrowser.getUI()).
            getUI(TextBlockInputUI.class);
        ui.paste(inkBrowser.getContext());
    }

    public void setTextBlockText(CharSequence text) {
        TextBlockInputUI inputUI = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            inputUI.inputText(text.toString());
        }
    }
    
    /**
     * Gets the CharNode at the cursor. If none, returns
     * <code>null</code>
     */
    public CharNode getCursorCharNode() {
        CharNode cNode = null;
        TextBlockInputUI inputUI = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            cNode = inputUI.getCursorCharNode();
        }
        return cNode;
    }


    /**
     * False when the browser has no TextBlockInputUI, which steers onTouch away from selection
     * mode.
     */
    public boolean isSelectWord() {
        TextBlockInputUI inputUI = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            return inputUI.isSelectWord();
        }
        return false;
    }

    /**
     * After deleting, the selection display is hidden and the browser is flagged through
     * setModifyForNotUnRedo(true).
     */
    public void deleteSelectWord() {
        TextBlockInputUI inputUI = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            inputUI.deleteSelection();
            inputUI.hideSelectionStatu();
            inkBrowser.setModifyForNotUnRedo(true);
        }
    }
    
    public PointF getCursorTop() {
        TextBlockInputUI inputUI = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            return inputUI.getCursorTop();
        }
        return null;
    }
    public PointF getCursorBottom() {
        TextBlockInputUI inputUI = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            return inputUI.getCursorBottom();
        }
        return null;
    }
    public void setCursorVisiable(boolean visiable) {
        TextBlockInputUI inputUI = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            inputUI.setCursorVisiable(visiable);
        }
    }
    public void hidePasteButton() {
        TextBlockInputUI inputUI = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            inputUI.hidePasteButton();
        }
    }

    /**
     * The return value becomes onTouch's result for non-long-press events, deciding whether the
     * browser's own handling runs.
     */
    public boolean onTextBlockTouchEvent(MotionEvent event) {
        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            return ui.onTextBlockEvent(event);
        }
        return false;
    }
    public boolean isInSelectStartOrEndArea(MotionEvent event) {
        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            return ui.isInStartOrEndArea(event);
        }
        return false;
    }
    public boolean showPasteByPen(float x, float y) {
        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            return ui.showPasteByPen(x,y);
        }
        return false;
    }
    /**
     * Reuses the shared cursorPoint, so the UI receives the same PointF on every call with its
     * values overwritten.
     */
    public void setTextBlockCursor(float x, float y) {
        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            cursorPoint.x = x;
            cursorPoint.y = y;
            ui.setCursor(cursorPoint);
        }
    }
    public void cancelSelected() {
        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            ui.cancelSelected();
        }
    }
    public void setSelection(boolean selected) {
        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            ui.setSelection(selected);
        }
    }
    public void deleteTextBlockContent() {
        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            ui.deleteText();
        }
    }
    /**
     * Selects in the browser's current text pattern node, cast to TextBlockNode; onTouch calls it
     * right after setTextBlockCursor so the selection starts at the pressed point.
     */
    public void onFingleLongPress() {
        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            ui.doFingleSelection((TextBlockNode)inkBrowser.getTextPatternNode());
        }
    }
    private final PointF penPoint = new PointF();
    /**
     * Like setTextBlockCursor, passes one reused PointF whose values change on the next call.
     */
    public boolean doShowLongPenEvent(float x, float y) {
        penPoint.x = x;
        penPoint.y = y;

        TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
        if (ui != null) {
            return ui.doHandleLongEvent(penPoint);
        }
        return false;
    }
    /**
     * Shared between calls to setTextBlockCursor to avoid allocating a point per touch.
     */
    private final PointF cursorPoint = new PointF();
}
