/*
 * Lays a handwriting overlay (FreeInputView) over an editable text block (FreeEditTextBlockView)
 * that shows an InkBrowser. Recognized text goes to a CandidateBar, and chosen text is committed
 * through an InputConnection taken from the shown view. Pen strokes pass through
 * handwritingListener: stroke start hides the soft keyboard, moves track a bounding box to detect
 * a still pen or long press, and stroke end either hands the stroke to the recognizer or treats it
 * as a tap that places the cursor. The candidate popup is created lazily, and a 5-second delayed
 * runnable hides it after complete recognition or a selection. setEditableText must run before any
 * commit or key event, because it creates inputConnection; selection mode toggles the control bar,
 * whose buttons send key events.
 */
package com.elnovex.freeinputeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.epen.scrawl.Scrawl;
import com.elnovex.freeinputeditor.utils.PinyinComponent;
import com.elnovex.freeinputeditor.view.CandidateBar;
import com.elnovex.freeinputeditor.view.ControlBarView;
import com.elnovex.penpanel.PenManager;
import com.elnovex.widget.InkBrowser;

import java.util.List;

/**
 * A free input text block, this view can receive input from handwriting pen and
 * finger, it can also recognize texts from handwriting, and show it as editable
 * texts.
 * 
 */
public class FreeInputEditTextBlock extends RelativeLayout implements FreeInputView.RecognizeCallback,FreeInputView.SelectedModePenCallback,
        CandidateBar.CandidateListener {
    /**
     * Receives every cursor, selection, paste-button and popup call made by this class; its shown
     * view supplies the InputConnection and the soft-keyboard window token.
     */
    private final FreeEditTextBlockView editBlockView;
    /**
     * Handwriting overlay, added in initViews to fill this layout; it reports results back through
     * the RecognizeCallback and SelectedModePenCallback methods below.
     */
    private final FreeInputView inputView;
    /**
     * Null until setEditableText finds a shown view; onGesture, selectCandidate, sendEvent and the
     * control bar's text result all dereference it.
     */
    private InputConnection inputConnection;
    /**
     * One bar instance, placed either in the popup window or in an external container set by
     * setCandidateViewContainer.
     */
    private CandidateBar candidateBar;
    /**
     * Created on the first showCandidateWindow call; its size is fixed at creation.
     */
    private PopupWindow candidateWindow;
    private ViewGroup candidateContainer;
    private final ControlBarView controlBarView;
    private ViewGroup controlBarContainer;

    /**
     * True means candidates appear in the popup. An external container sets it to false, after
     * which setCandidateData never shows the popup and hideCandidateWindow does nothing.
     */
    private boolean candidateEnabled = true;
    /**
     * Singleton from initViews, shared with candidateBar; its context is initialized on attach and
     * released on detach.
     */
    private PinyinComponent pinyinComponent;

    private TextBlockClickEventListener clickEventListener;
    /**
     * Add candidate window horizontal offset
     * */
    private int candidateWindowOffset = 0;

    /**
     * Each constructor builds the three child views from the same context and attributes before
     * initViews wires them; the fields are final, so they must be assigned here.
     */
    public FreeInputEditTextBlock(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        editBlockView = new FreeEditTextBlockView(context, attrs, defStyle);
        inputView = new FreeInputView(context, attrs, defStyle);
        controlBarView = new ControlBarView(context, attrs,defStyle);
        initViews(context);

    }

    public FreeInputEditTextBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        editBlockView = new FreeEditTextBlockView(context, attrs);
        inputView = new FreeInputView(context, attrs);
        controlBarView = new ControlBarView(context, attrs);
        initViews(context);
    }

    public FreeInputEditTextBlock(Context context) {
        super(context);
        editBlockView = new FreeEditTextBlockView(context);
        inputView = new FreeInputView(context);
        controlBarView = new ControlBarView(context);
        initViews(context);
    }
    
    /**
     * If showSoftInput returns false, the keyboard is forced with toggleSoftInputFromWindow on the
     * shown view's window token; hiding uses the same token.
     */
    public void showSoftInput(boolean show){
        InputMethodManager imm = (InputMethodManager) editBlockView.getShowView().getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if(show){
            if (!imm.showSoftInput(editBlockView.getShowView(), 0)) {
                imm.toggleSoftInputFromWindow(editBlockView.getShowView().getWindowToken(),
                    InputMethodManager.SHOW_FORCED, 0);
            }
        }else{
            imm.hideSoftInputFromWindow(editBlockView.getShowView().getWindowToken(), 0);
        }
        
    
    }

    /**
     * Set that use finger to draw stroke or not.
     * 
     * @param enabled set to true will enable finger draw.
     */
    public void setFingerDrawEnabled(boolean enabled) {
        inputView.setFingerDrawEnabled(enabled);
    }
    
    /**
     * Uses INVISIBLE rather than GONE, so the overlay keeps its place and size in the layout while
     * hidden.
     */
    public void enableHandwriting(boolean enabled){
        if(enabled){
            inputView.setVisibility(View.VISIBLE);
        }else{
            inputView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the candidate view container. If it is null the candidates are shown
     * in a popup window, else they are shown in the container.
     */
    public void setCandidateViewContainer(ViewGroup candidateContainer) {
        // The bar is removed from the previous container first, because a view can have only one
        // parent. Passing null switches back to the popup but keeps the old container reference.
        if (this.candidateContainer != null) {
            this.candidateContainer.removeView(candidateBar);
        }
        if (candidateContainer != null) {
            this.candidateContainer = candidateContainer;
            this.candidateEnabled = false;
            this.candidateContainer.addView(candidateBar);
        }else{
            this.candidateEnabled = true;
        }
    }
    
    /**
     * Sets the controlbar view container.
     */
    public void setControlBarViewContainer(ViewGroup controlBarContainer,ViewGroup.LayoutParams layoutParams) {
        // Same pattern as the candidate container: detach from the old container, then attach with
        // the given layout params; null only detaches.
        if (this.controlBarContainer != null) {
            this.controlBarContainer.removeView(controlBarView);
        }
        if (controlBarContainer != null) {
            this.controlBarContainer = controlBarContainer;
            this.controlBarContainer.addView(controlBarView,layoutParams);
        }
    }
    
    /**
     * Add candidate window horizontal offset
     * */
    public void setCandidateWindowHOffset(int pixels){
        // The value is added to the popup's y coordinate in both showCandidateWindow and
        // updateCandidateWindow.
        candidateWindowOffset = pixels;
    }

    /**
     * Cases are tested in order. A finger long click outside selection mode moves the cursor, runs
     * the long-press handling and enters selection mode if a word was selected. An ACTION_UP short
     * click in selection mode clears the selection and moves the cursor. A short click outside
     * selection mode moves the cursor but returns false, so the caller keeps handling the event.
     * Any other event in selection mode is forwarded to the text block. Only the first, second and
     * fourth cases return true.
     */
    public boolean doTextModeFinglePress(MotionEvent event) {
        if (isFingleLongClick(event)&& !editBlockView.getSelectionMode()) {
            setTextBlockCursor(event);
            onFingleLongPress();
            if(editBlockView.isSelectWord() && !editBlockView.getSelectionMode()){
                editBlockView.toSelectionMode();
            }
            return true;
        }else if(editBlockView.isShortClick()&& editBlockView.getSelectionMode() 
                && event.getAction() == MotionEvent.ACTION_UP){
            // setSelection(true) and setSelection(false) bracket cancelSelected; dismissPopup and
            // onSelectedModeCallback repeat the same four-call sequence.
            editBlockView.setSelection(true);
            editBlockView.cancelSelected();
            editBlockView.setSelection(false);
            editBlockView.dismissPopup();
            setTextBlockCursor(event);
            return true;
        }else if(editBlockView.isShortClick()&&!editBlockView.getSelectionMode()){
            editBlockView.hidePasteButton();
            setTextBlockCursor(event);
        }else if(editBlockView.getSelectionMode()){
            editBlockView.hidePasteButton();
            editBlockView.onTextBlockTouchEvent(event);
            return true;
        }
        return false;
    }

    public void onFingleLongPress() {
        editBlockView.onFingleLongPress();
    }

    /**
     * Only the first pointer's tool type is checked; stylus and mouse input always yield false.
     */
    public boolean isFingleLongClick(MotionEvent event) {
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            return editBlockView.isLongClick(event);
        }
        return false;
    }
    
    public void dismissPopup(){
        editBlockView.setSelection(true);
        editBlockView.cancelSelected();
        editBlockView.setSelection(false);
        editBlockView.dismissPopup();
    }

    public void setTextBlockCursor(MotionEvent event) {
        editBlockView.setTextBlockCursor(event.getX(), event.getY());

    }

    /**
     * The popup is shown only when candidates are enabled, showNotFound is true and the list is
     * non-empty, at the cursor point from cursorToPoint. Every other case hides it. The bar itself
     * is updated only for a non-empty list, so null or empty input leaves the previous candidates
     * in the bar.
     */
    public void setCandidateData(List<String> items, boolean showNotFound,
            boolean composingText, int defaultCandidate, boolean canDelete,boolean showPinyin) {
        if(this.candidateEnabled&&showNotFound&&items != null && items.size() > 0){
            FreeEditTextBlockView.CursorInfo cursorInfo = getCursorPosition();
            if (cursorInfo != null) {
                Point point = cursorToPoint(cursorInfo);
                if (point != null) {
                    showCandidateWindow(point.x, point.y);
                }
            }
        }else{
            hideCandidateWindow();
        }
        
        if (items != null && items.size() > 0) {
            candidateBar.setCandidateData(items,composingText,defaultCandidate,canDelete,showPinyin);
        }
    }
    
    /**
     * Same flow as the overload above, without the showPinyin argument.
     */
    public void setCandidateData(List<String> items, boolean showNotFound,
            boolean composingText, int defaultCandidate, boolean canDelete) {
        if(this.candidateEnabled&&showNotFound&&items != null && items.size() > 0){
            FreeEditTextBlockView.CursorInfo cursorInfo = getCursorPosition();
            if (cursorInfo != null) {
                Point point = cursorToPoint(cursorInfo);
                if (point != null) {
                    showCandidateWindow(point.x, point.y);
                }
            }
        }else{
            hideCandidateWindow();
        }
        
        if (items != null && items.size() > 0) {
            candidateBar.setCandidateData(items,composingText,defaultCandidate,canDelete);
        }
    }

    /**
     * canDelete defaults to true.
     */
    public void setCandidateData(List<String> items, boolean showNotFound,
            boolean composingText, int defaultCandidate) {
        setCandidateData(items, showNotFound, composingText, defaultCandidate, true);

    }

    /**
     * The default candidate index is 0 for composing text and -1 otherwise; onCompleteRecognize
     * passes composing, onTemporaryRecognize does not.
     */
    public void setCandidateData(List<String> items, boolean showNotFound,
            boolean composingText) {
        setCandidateData(items, showNotFound, composingText, composingText ? 0
                : -1);

    }

    /**
     * x and y are cursor coordinates relative to this view; computeWindowPoint turns them into
     * window coordinates. Width and height of -1 in update keep the popup's current size.
     */
    public void showCandidateWindow(int x, int y) {
        if (candidateWindow == null) {
            createCandidateWindow();
        }
        Point point = computeWindowPoint(x, y);
        if (point != null) {
            if (candidateWindow.isShowing()) {
                candidateWindow.update(point.x, point.y + candidateWindowOffset, -1, -1);
            } else {
                candidateWindow.showAtLocation(this, Gravity.LEFT
                        | Gravity.TOP, point.x, point.y + candidateWindowOffset);
                            
            }
        }
    }

    /**
     * Does nothing unless the popup already exists and is showing; it never creates the window.
     */
    public void updateCandidateWindow(int x, int y) {
        if (candidateWindow != null && candidateWindow.isShowing()) {
            Point point = computeWindowPoint(x, y);
            candidateWindow.update(point.x, point.y + candidateWindowOffset, -1, -1);
        }
    }

    public void hideCandidateWindow() {
        if (candidateWindow != null && candidateEnabled&&candidateWindow.isShowing()) {
            // Candidates are cleared before dismissal, and mPredictSendItem is reset only when the
            // popup was actually dismissed.
            candidateBar.cleanCandidate();
            candidateWindow.dismiss();
            candidateBar.mPredictSendItem = false;
        }
    }

    public interface FreeInputTextChangeListener{
        public void onTextChanged(CharSequence s, int start, int before, int count);
    }

    public void setFreeInputTextChangeListener(FreeInputTextChangeListener freeInputTextChangeListener) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus hides the popup without clearing the auto-hide timer; the timer's
        // later hide is a no-op when the popup is not showing.
        if (!hasFocus) {
            hideCandidateWindow();
        }
    }

    @Override
    public void onCompleteRecognize(List<String> result, List<Strokes>[][] tmpCharbox) {
        // mRecognizedSendItem set on the bar suppresses this round of results. The flag is reset
        // afterwards either way, as is isScrawlPen.
        if (!candidateBar.mRecognizedSendItem) {
            setCandidateData(result, true, true);
            // Removing before posting leaves exactly one auto-hide runnable pending, so the popup
            // hides 5 seconds after the latest result.
            removeCheckCandidateCallback(this);
            checkForCandidate(this);
        }
        candidateBar.mRecognizedSendItem = false;
        editBlockView.isScrawlPen = false;
    }

    @Override
    public void onTemporaryRecognize(List<String> result, List<Strokes>[][] tmpCharbox) {
        // Interim results are shown non-composing (default index -1) and do not touch the
        // auto-hide timer.
        if (!candidateBar.mRecognizedSendItem) {
            setCandidateData(result, true, false);
        }
    }

    @Override
    public void onGesture(String gesture) {
        hideCandidateWindow();
        // A newline gesture becomes an ENTER down/up pair, and a backspace character becomes a DEL
        // pair. Both events of a pair share eventTime as their down time, and the up event gets a
        // fresh event time. Any other gesture only hides the popup.
        if (gesture != null && gesture.equals("\n")) {
            long eventTime = SystemClock.uptimeMillis();
            KeyEvent keyEvent = new KeyEvent(eventTime, eventTime,
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputConnection.sendKeyEvent(keyEvent);
            keyEvent.recycle();
            keyEvent = new KeyEvent(SystemClock.uptimeMillis(), eventTime,
                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputConnection.sendKeyEvent(keyEvent);
            keyEvent.recycle();
        } else if (gesture != null && gesture.equals(Character.toString('\b'))) {
            long eventTime = SystemClock.uptimeMillis();
            KeyEvent keyEvent = new KeyEvent(eventTime, eventTime,
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputConnection.sendKeyEvent(keyEvent);
            keyEvent.recycle();
            keyEvent = new KeyEvent(SystemClock.uptimeMillis(), eventTime,
                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputConnection.sendKeyEvent(keyEvent);
            keyEvent.recycle();
        }
    }
    
    @Override
    public boolean onSelectedModeCallback(MotionEvent event) {
        // The return value tells inputView whether this pen event was claimed here (true) or
        // should continue as handwriting (false).
        editBlockView.hidePasteButton();
        if(editBlockView.getSelectionMode()){
            // In selection mode a pen touch outside the handle area clears the selection. A touch
            // inside it also clears, unless the shown view is in selected mode or the button state
            // equals PenManager.SELECTION_STATUS. Either way the event is claimed.
            if(!editBlockView.isInSelectStartOrEndArea(event)){
                editBlockView.setSelection(true);
                editBlockView.cancelSelected();
                editBlockView.setSelection(false);
                editBlockView.dismissPopup();
                setTextBlockCursor(event);
            }else if(!editBlockView.getShowView().isSelectedMode() && event.getButtonState() != PenManager.SELECTION_STATUS){
                editBlockView.setSelection(true);
                editBlockView.cancelSelected();
                editBlockView.setSelection(false);
                editBlockView.dismissPopup();
                setTextBlockCursor(event);
            }
            return true;
        }else{
            // The bitmask test still matches when other buttons are held together with the
            // secondary button.
            if(editBlockView.getShowView().isSelectedMode() || (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY){
                return true;
            }else{
                // isScrawlPen is set on DOWN and cleared on UP here, and onCompleteRecognize
                // clears it too; isScrawlMode reports it.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    editBlockView.isScrawlPen = true;
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(editBlockView.isScrawlPen){
                        editBlockView.isScrawlPen = false;
                    }
                }
                return false;
            }
        }
    }
    
    @Override
    public boolean isScrawlMode(){
        // Returns false if the edit view does not exist.
        if(editBlockView != null){
            return editBlockView.isScrawlPen;
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pinyin context is initialized on every attach and released on every detach, so the
        // two stay paired.
        if(pinyinComponent != null){
            pinyinComponent.initializeContext(this.getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // On detach the popup is dismissed, the recognizer is disposed and the pinyin context is
        // released.
        if (candidateWindow != null) {
            candidateWindow.dismiss();
        }
        inputView.disposeRecognizer();
        if (pinyinComponent != null) {
            pinyinComponent.uninitializeContext();
        }
    }

   
    public void setEditableText(InkBrowser browser) {
        // A null browser keeps the current view; the input connection is rebuilt whenever a shown
        // view exists.
        if (browser != null) {
            editBlockView.setFreeEditView(browser);
        }
        if(editBlockView.getShowView() != null){
            setupInputConnection(getContext());
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        return editBlockView.onTouch(v, event);
    }

    /**
     * Registers the focus listener that drives onTextBlockSelectMode. EditorInfo is filled by
     * onCreateInputConnection but is not read afterwards.
     */
    private void setupInputConnection(Context context) {
        editBlockView.setTextOnFocusChangeListener(textSelectModeListener);
        EditorInfo editorInfo = new EditorInfo();
        inputConnection = editBlockView.getShowView().onCreateInputConnection(editorInfo);
    }

    void initViews(Context context) {
        // The children are built with this block's AttributeSet, so View would give them any
        // android:id it holds; clearing the IDs keeps them from duplicating this block's ID.
        inputView.setId(View.NO_ID);
        controlBarView.setId(View.NO_ID);
        RelativeLayout.LayoutParams inputViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        // Only the handwriting overlay is added as a child here. The candidate bar and control bar
        // are placed later by the popup or by the container setters.
        addView(inputView, inputViewParams);
        inputView.setRecognizeCallback(this);
        inputView.setSelectedModePenCallback(this);
        inputView.setHandwritingEventListener(handwritingListener);
        inputView.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.notepad_stroke_width));

        
        candidateBar = new CandidateBar(context);
        candidateBar.setCandidateListener(this);
        candidateBar.setCancelButtonVisible(true);

        // init the controlbar view.
        controlBarView.setInputResultListener(inputResultListener);
        controlBarView.setOnTouchListener(touchListener);
        
        pinyinComponent = PinyinComponent.getInstance();
        candidateBar.setPinyinService(pinyinComponent);
        candidateBar.setFreeInputEditor(this);
    }

    private Point cursorToPoint(FreeEditTextBlockView.CursorInfo cursorInfo) {
        if (cursorInfo != null) {
            // The point is raised by two thirds of the line height with integer division: x=100,
            // y=300, height=30 gives (100, 280).
            return new Point(cursorInfo.x, cursorInfo.y - cursorInfo.height * 2 / 3);
        }
        return null;
    }

    private void createCandidateWindow() {

        candidateWindow = new PopupWindow();

        // Width and height are read once here, so a later change to this view's width does not
        // resize the popup.
        candidateWindow.setWidth(getCandidateWindowWidth());
        candidateWindow.setHeight(getCandidateWindowHeight());
        
        LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        candidateBar.setLayoutParams(lp);

        candidateWindow.setContentView(candidateBar);
    }

    /**
     * Puts the popup's bottom edge at the given y, converts to window coordinates by adding this
     * view's location, and pulls it left if it would pass this view's right edge. Example: x=500,
     * y=280, a 400x60 popup and a view at (0,100) of width 800 give y=220+100=320; 500+400 exceeds
     * 800, so x becomes 400.
     */
    private Point computeWindowPoint(int x, int y) {
        y = y - candidateWindow.getHeight();

        int location[] = new int[2];
        this.getLocationInWindow(location);

        x = x + location[0];
        y = y + location[1];
        // adjust right position
        if (x + candidateWindow.getWidth() > (location[0] + getWidth())) {
            x = (location[0] + getWidth()) - candidateWindow.getWidth();
        }
        return new Point(x, y);
    }

    private FreeEditTextBlockView.CursorInfo getCursorPosition(){
       return editBlockView.getCursorPositonInfo();
    }

    /**
     * Clamps to this view's width, then raises to the minimum, so the minimum wins. Dimen 600,
     * minimum 300 and view width 250 give 250, then 300. Before layout getWidth is 0, which also
     * yields the minimum.
     */
    private int getCandidateWindowWidth() {
        int width = getContext().getResources()
                .getDimensionPixelSize(R.dimen.candidate_popup_window_width);
        int minWidth = getContext()
                .getResources()
                .getDimensionPixelSize(R.dimen.candidate_popup_window_mini_width);
        if (width > getWidth()) {
            width = getWidth();
        }
        if (width < minWidth) {
            width = minWidth;
        }
        return width;
    }

    private int getCandidateWindowHeight() {
        return getContext().getResources().getDimensionPixelSize(
                R.dimen.candidate_popup_window_height);
    }

    private void onPenTapAt(float x,float y) {
        editBlockView.setTextBlockCursor(x, y);
        // A tap cancels any pending auto-hide, so the popup stays until the next hide.
        removeCheckCandidateCallback(this);
        // longPressPending is cleared here and at each stroke start, so only a tap that ends the
        // stroke that set it runs the long-press action.
        if(longPressPending) {
            longPressPending = false;
            editBlockView.doShowLongPenEvent(x, y);
        } else {
            // The listener is optional; without one a plain tap only moves the cursor.
            if(clickEventListener != null) {
                clickEventListener.onPenClicked();
            }
        }
    }

    public void setClickEventListener(TextBlockClickEventListener listener) {
        clickEventListener = listener;
    }

 // Candidate callbacks.
    @Override
    public void selectCandidate(String text, boolean composing) {
        // The timer is cancelled before committing and re-armed afterwards, giving the popup a
        // fresh 5 seconds. newCursorPosition 1 puts the cursor after the committed text, and the
        // composing flag is not used.
        removeCheckCandidateCallback(this);
        inputConnection.commitText(text, 1);
        checkForCandidate(this);
    }

    @Override
    public void deleteCandidate(int length) {
        // The length is handed straight to the edit view's delete.
        editBlockView.delete(length);
    }

    @Override
    public void updateCandidate(int length,String newText) {
        
    }
    
    /**
     * Registered in setupInputConnection; forwards focus-driven select-mode changes to
     * onTextBlockSelectMode.
     */
    private final FreeEditTextBlockView.OnTextSelectModeListener textSelectModeListener = 
            new FreeEditTextBlockView.OnTextSelectModeListener(){

        @Override
        public void onSelectMode(boolean selectMode) {
            onTextBlockSelectMode(selectMode);
        }

    };
    
    public void onTextBlockSelectMode(boolean selectMode){
        // Entering select mode hides the popup and the control bar; leaving it shows the cursor
        // and the control bar again.
        if(controlBarView == null){
            return;
        }
        if(selectMode){
            hideCandidateWindow();
        }else{
            editBlockView.setCursorVisiable(true);
        }
        showControlView(!selectMode);
    }
    
    public void showControlView(boolean show){
        if(show){
            controlBarView.setVisibility(View.VISIBLE);
        }else{
            controlBarView.setVisibility(View.INVISIBLE);
        }
    }
    
   //----------------------------------------------------------------------
    //InMethod ControlBar codes.

    private final ControlBarView.InputResultListener inputResultListener = 
            new ControlBarView.InputResultListener(){

                @Override
                public void inputTextResult(String text) {
                    hideCandidateWindow();
                    // Any text that contains a newline is sent as a single ENTER key press; the rest
                    // of that text is not committed.
                    if(text.contains(Character.toString('\n'))){
                        sendEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                        sendEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
                    }else{
                        inputConnection.commitText(text, 1);
                    }
                }

                @Override
                public void inputControlResult(int controlResult) {
                    hideCandidateWindow();
                    // Only backspace and the soft keyboard key are handled; other codes just hide
                    // the popup. Backspace deletes a selected word as a whole.
                    switch(controlResult){
                    case ControlBarView.SYMBOL_BACK_ACTION:
                        if(editBlockView.isSelectWord()){
                            editBlockView.deleteSelection();
                        }else{
                            sendEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                            sendEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
                        }
                        break;
                    case ControlBarView.SYMBOL_INPUT_METHOD_ACTION:
                        showSoftInput(true);
                        break;
                    }
                }
                
            };
    
    /**
     * Unlike onGesture, builds the event from action and key code only, with no timestamps or
     * flags, and returns the connection's result.
     */
    public boolean sendEvent(int action,int keyCode) {
        KeyEvent keyEvent = new KeyEvent(action,keyCode);
        return inputConnection.sendKeyEvent(keyEvent);
    }
    
    /**
     * Returns true for every event, so touches on the control bar are consumed by this listener.
     */
    private final OnTouchListener touchListener = new OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {             
            return true;
        }
        
    };
    
    //--------------Long Press Pen -------------------------------//
    private final Scrawl.HandwritingEventListener handwritingListener = new Scrawl.AbstractHandwritingEventListener() {
        // 7 dp converted to pixels with the system display metrics; a stroke whose bounding box
        // stays under this in both width and height counts as a still pen.
        private final float moveThreshold = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 7,
                Resources.getSystem().getDisplayMetrics());
        // Bounding box of every point since the stroke started, reset in onStrokeStart; its center
        // is used as the tap position.
        private final RectF strokeBounds = new RectF();
        // Starts false and is set only in onPenMove, so a stroke with no move events is never
        // treated as a tap.
        private boolean stationary = false;
        // Historical points are added too, because one move event can batch several samples. The
        // box never shrinks, so once it exceeds the threshold the stroke stays non-stationary and
        // lastPenTime keeps advancing. Example: start at 0 ms, all samples inside 7 dp, a move at
        // 650 ms gives 650 ≥ 600 and sets longPressPending. The value returned to Scrawl is 2,
        // with 0x30 also set while the pen is still.
        public int onPenMove(MotionEvent event) {
            int ret = 2;

            long durationTime = 0;
            
            int historySize = event.getHistorySize();
            for (int h = 0; h < historySize; ++h) {
                strokeBounds.union(event.getHistoricalX(h), event.getHistoricalY(h));
            }
            strokeBounds.union(event.getX(), event.getY());

             if (strokeBounds.width() < moveThreshold && strokeBounds.height() < moveThreshold) {
                ret |= 0x30;
                
                durationTime = System.currentTimeMillis() - lastPenTime;
                stationary = true;
             } else {
                lastPenTime = System.currentTimeMillis();
                stationary = false;
             }
            
            if (durationTime >= LONG_PRESS_TIMEOUT && stationary) {
                longPressPending = true;
            }
            return ret;
        }

        @Override
        public int onStrokeEnd(StrokesRenderer sr) {
            if(stationary) {
            	// A still stroke while the recognizer already holds strokes ends the stroke with a
            	// null renderer instead of passing this one. Otherwise it is a tap that places the
            	// cursor and hides the popup.
            	if(inputView.getRecognizingStrokesSize()>= 1){
            		inputView.onStrokeEnd2(null);
            	}else{
            		onPenTapAt(strokeBounds.centerX(), strokeBounds.centerY());
                    hideCandidateWindow();
            	}
                return 1;
            }
            // Strokes that moved go to the recognizer, and its result is returned.
            return inputView.onStrokeEnd2(sr);
        };
        
        @Override
        public int onStrokeStart(MotionEvent event) {
            // Each new stroke hides the soft keyboard and focuses the shown view before the box,
            // flags and timer are reset to the first point.
            showSoftInput(false);
            editBlockView.getShowView().requestFocus();
            strokeBounds.set(event.getX(), event.getY(), event.getX(), event.getY());
            stationary = false;
            longPressPending = false;
            lastPenTime = System.currentTimeMillis();
            return inputView.onStrokeStart2(new PointF(event.getX(), event.getY()));
        };

    };

    /**
     * Wall-clock milliseconds from System.currentTimeMillis, set at stroke start and on every move
     * outside the threshold.
     */
    private long lastPenTime = 0;
    private boolean longPressPending = false;
    /**
     * Milliseconds a still pen must be held, measured from lastPenTime, before a tap runs the
     * long-press action.
     */
    private static final long LONG_PRESS_TIMEOUT = 600;
    
    private static final int MESSAGE_CHECK = 1;

    /**
     * Milliseconds between a complete recognition or candidate selection and the automatic popup
     * hide.
     */
    private final int CANDIDATE_CHECK_DELAY = 5000;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_CHECK:
                break;
            }
        }
    };
    /**
     * One instance is reused, so removeCallbacks can find the same runnable that postDelayed
     * queued.
     */
    private CheckCandidate checkCandidate;
    
    class CheckCandidate implements Runnable {
        @Override
        public void run() {
            hideCandidateWindow();
        }
    };

    /**
     * Callers pass this view both when posting and when removing, so the runnable is looked up in
     * the same queue.
     */
    public void removeCheckCandidateCallback(View view) {
        if (checkCandidate != null) {
            view.removeCallbacks(checkCandidate);
        }
    }

    /**
     * Posts without removing first; the callers call removeCheckCandidateCallback before this to
     * avoid queuing two hides.
     */
    public void checkForCandidate(View view) {
        if (checkCandidate == null) {
            checkCandidate = new CheckCandidate();

        }
        view.postDelayed(checkCandidate, CANDIDATE_CHECK_DELAY);
    }
    
    /**
     * Registers an callback to be invoked when these events happen.
     */
    public interface TextBlockClickEventListener {
        /**
         * Called when click event is happen.
         */
        void onPenClicked();
        void onFiguerClicked();
        void onSideKeyClicked();
    }
    
}
