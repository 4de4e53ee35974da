/*
 * Combines a text editor, a full-size handwriting overlay and a control bar in one RelativeLayout,
 * and routes handwriting and control input into the text through an InputConnection. Strokes on
 * the overlay reach handwritingListener: strokes that stay within a few dp become taps forwarded
 * to the text view, and the rest go to FreeInputView for recognition, whose callbacks fill the
 * candidate bar. The candidate bar is shown either in a PopupWindow placed above the cursor or in
 * a container the caller supplies, and chosen candidates are committed through the same
 * InputConnection. setupEditText wires the text view's listeners and obtains that connection, so
 * it must run for every text view installed. Two optional TextWatchers put the earlier text back
 * when a line limit is exceeded or a newline appears.
 */
package com.elnovex.freeinputeditor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovex.freeinputeditor.utils.TypefaceUtils;
import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.epen.scrawl.Scrawl;
import com.elnovex.freeinputeditor.utils.PinyinComponent;
import com.elnovex.freeinputeditor.view.CandidateBar;
import com.elnovex.freeinputeditor.view.ControlBarView;
import com.elnovex.freeinputeditor.view.EditableText;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements three callback interfaces so that recognition results, candidate choices and the text
 * view's text, scroll and mode changes all come back to this class.
 */
public class FreeInputEditText extends RelativeLayout implements FreeInputView.RecognizeCallback,
        com.elnovex.freeinputeditor.view.CandidateBar.CandidateListener,
        EditableText.EditableTextListener{
    

    /**
     * Not final because setEditableText can swap it; the listeners read this field on each call,
     * so they follow the swap.
     */
    private EditableText editableText;
    private final FreeInputView handwritingView;
    /**
     * Created lazily by the first showCandidateWindow call and null until then.
     */
    private PopupWindow candidateWindow;
    private CandidateBar candidateBar;
    /**
     * Set by setupEditText, which the constructors reach through initViews; gestures, control-bar
     * text and candidates are all committed through it.
     */
    private InputConnection inputConnection;
    private final ControlBarView controlBarView;
    /**
     * True while candidates show in the popup; false after setCandidateViewContainer receives a
     * non-null container.
     */
    private boolean useCandidateWindow = true;
    private ViewGroup candidateContainer;
    private ViewGroup controlBarContainer;
    private FreeInputTextChangeListener textChangeListener;
    private PinyinComponent pinyinComponent;
    private EditableText.ClickEventListener clickEventListener;
    /**
     * Added to the popup's y coordinate on both the first show and each later update.
     */
    private int candidateWindowHOffset = 0;
    
    /**
     * Each constructor builds the three child views from the same attributes before calling
     * initViews, which needs all of them to exist.
     */
    public FreeInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        editableText = new EditableTextView(context, attrs, defStyle);
        handwritingView = new FreeInputView(context, attrs, defStyle);
        controlBarView = new ControlBarView(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public FreeInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editableText = new EditableTextView(context, attrs);
        handwritingView = new FreeInputView(context, attrs);
        controlBarView = new ControlBarView(context, attrs);
        initViews(context, attrs);
    }

    public FreeInputEditText(Context context) {
        super(context);
        editableText = new EditableTextView(context);
        handwritingView = new FreeInputView(context);
        controlBarView = new ControlBarView(context);
        initViews(context, null);
    }
    
    public EditableText getEditText() {
        return editableText;
    }
    
    /**
     * If showSoftInput returns false, the keyboard is forced up with a toggle from this view's
     * window. Hiding also uses this view's window token.
     */
    public void showSoftInput(boolean isShow) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isShow) {
            if(!imm.showSoftInput(editableText.getShowView(), 0)) {
                imm.toggleSoftInputFromWindow(getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
    
    public void setFingerDrawEnabled(boolean enabled) {
        handwritingView.setFingerDrawEnabled(enabled);
    }
    
    /**
     * INVISIBLE only stops drawing and touches on the overlay; unlike setModifiable, the control
     * bar and text view are left as they are.
     */
    public void enableHandwriting(boolean enable) {
        if (enable) {
            handwritingView.setVisibility(View.VISIBLE);
        } else {
            handwritingView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * When not modifiable, the overlay and control bar are removed from layout and the text view
     * is disabled, so no input path stays open.
     */
    public void setModifiable(boolean modifiable) {
        if (modifiable) {
            handwritingView.setVisibility(View.VISIBLE);
            controlBarView.setVisibility(View.VISIBLE);
            editableText.getShowView().setEnabled(true);
        } else {
            handwritingView.setVisibility(View.GONE);
            controlBarView.setVisibility(View.GONE);
            editableText.getShowView().setEnabled(false);
        }
    }

    /**
     * The bar is first removed from any earlier container. A non-null container then hosts the bar
     * directly and turns off popup mode; null returns to popup mode.
     */
    public void setCandidateViewContainer(ViewGroup container) {
        if (candidateContainer != null)
            candidateContainer.removeView(candidateBar);

        if (container != null) {
            candidateContainer = container;
            useCandidateWindow = false;
            candidateContainer.addView(candidateBar);
        } else {
            useCandidateWindow = true;
        }

    }

    /**
     * The bar is first removed from any earlier container; with null it is then left unattached.
     */
    public void setControlBarViewContainer(ViewGroup container, ViewGroup.LayoutParams params) {
        if (controlBarContainer != null)
            controlBarContainer.removeView(controlBarView);

        if (container != null) {
            controlBarContainer = container;
            controlBarContainer.addView(controlBarView,params);
        }

    }

    public String getText() {
        return editableText.getText().toString();
    }
    
    /**
     * After replacing the text, the cursor is moved to the end, so "abc" leaves the selection at
     * 3.
     */
    public void setText(CharSequence text) {
        editableText.setText(text);
        String charseq = editableText.getText().toString();
        if (charseq != null) {
            editableText.setSelection(charseq.length());
        }
        
    }
    
    public void setCandidateWindowHOffset(int offset){
        candidateWindowHOffset = offset;
    }

    /**
     * A limit of 0 or less turns the line check off, because afterTextChanged tests for a value
     * above zero.
     */
    private int maxLinesForEdit = 0;
    // save edittext text
    
    private final TextWatcher maxLinesWatcher = new TextWatcher() {
        // Snapshot taken before each change, but only when the text is non-empty, so it holds the
        // last non-empty text.
        private CharSequence previousText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!TextUtils.isEmpty(s)) {
                previousText = new String(s.toString());
            }
                
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }

        @Override
        public void afterTextChanged(Editable s) {
            // When the new text wraps to more lines than allowed, the whole content is replaced
            // with the trimmed snapshot. The watcher is detached around the edit so that its own
            // delete and append do not run it again. With no snapshot, the overflowing text is
            // kept.
            if (maxLinesForEdit > 0 && editableText.getLineCount() > maxLinesForEdit) {
                // remove textchange listener
                if (!TextUtils.isEmpty(previousText)) {
                    editableText.removeTextChangedListener(maxLinesWatcher);
                    s.delete(0, s.length());
                    s.append(previousText.toString().trim());
                    editableText.addTextChangedListener(maxLinesWatcher);
                }
            } 
        }
        
    };
    
    /**
     * Sets the limit and attaches the watcher; the watcher stays attached even when the limit is
     * 0.
     */
    public void setMaxLinesForEdit(int maxLines) {
        maxLinesForEdit = maxLines;
        editableText.addTextChangedListener(maxLinesWatcher);
    }
    
    /**
     * When false, returnInputWatcher rejects any text that contains a newline.
     */
    private boolean enableReturnInput = true;
    
    private final TextWatcher returnInputWatcher = new TextWatcher() {
        // Set to an empty string when the text is empty, so the restore step below never reads
        // null after the first change.
        private CharSequence previousText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!TextUtils.isEmpty(s)) {
                previousText = new String(s.toString());
            } else 
                previousText = "";
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any newline anywhere in the text puts back the trimmed text from before the change:
            // typing Enter after "ab" gives "ab\n", which becomes "ab" again. The watcher is
            // detached during the restore so it does not run again.
            if (!enableReturnInput) {
                if (s.toString().contains("\n")) {
                    editableText.removeTextChangedListener(returnInputWatcher);
                    s.clear();
                    s.insert(0, previousText.toString().trim());
                    editableText.addTextChangedListener(returnInputWatcher);
                }
            }
        }
        
    };

    /**
     * Time of the last committed candidate that counted as used; selectCandidate uses it to ignore
     * unused picks within 1000 ms.
     */
    private long lastSelectTime;
    
    /**
     * Attaches the newline watcher when returns are disabled and detaches it when they are
     * enabled.
     */
    public void setEnableReturnInput(boolean enabled) {
        enableReturnInput = enabled;
        if (!enableReturnInput) {
            editableText.addTextChangedListener(returnInputWatcher);
        } else {
            editableText.removeTextChangedListener(returnInputWatcher);
        }
    }
    
    public void setTextColor(int color) {
        this.editableText.setTextColor(color);
    }
    
    public void setTextSize(float size) {
        this.editableText.setTextSize(size);
    }
    
    public void setStrokeWidth(float width) {
        handwritingView.setStrokeWidth(width);
    }
    
    /**
     * The typeface is applied only when the text's display view is a TextView; other views keep
     * their font.
     */
    public void setTextFont(String fontName) {
        Typeface typeface = TypefaceUtils.getTypeface(fontName);
        View v = editableText.getShowView();
        if (v instanceof TextView) {
            ((TextView)v).setTypeface(typeface);
        }
    }
    
    public int getCursorPositon(){
        return editableText.getSelectionStart();
    }

    /**
     * The popup is shown at the cursor only in popup mode, for a recognized, non-empty list, while
     * this view is shown; otherwise it is hidden. The bar gets data only for a non-empty list, so
     * a null or empty list hides the popup without loading anything.
     */
    public void setCandidateData(List<String> list, boolean recognized, boolean lastRecognizedAsGiven, int givenPos, boolean showNextPage, boolean candidateModified) {
        if (useCandidateWindow && recognized && list != null && list.size() > 0 && isShown()) {
            EditableText.PositionInfo positionInfo = getCursorPosition();
            if (positionInfo != null) {
                Point point = getCursorPoint(positionInfo);
                if(point != null) {
                    showCandidateWindow(point.x, point.y);
                }
            }
        } else {
            hideCandidateWindow();
        }
        if (list != null && list.size() > 0) {
            candidateBar.setCandidateData(list, lastRecognizedAsGiven, givenPos, showNextPage, candidateModified);
        }
    }
    
    
    /**
     * Same show-or-hide decision as the six-argument form, but calls the bar without the
     * candidateModified flag.
     */
    public void setCandidateData(List<String> list, boolean recognized, boolean lastRecognizedAsGiven, int givenPos, boolean showNextPage) {
        List<String>candis = new ArrayList<String>();
        int index = 0;
        if (list != null)
        for (String s : list) {
            Log.i("tjc","~~" + list);
            candis.add("a" + index++);
        }
        if (useCandidateWindow && recognized && list != null && list.size() > 0 && isShown()) {
            EditableText.PositionInfo positionInfo = getCursorPosition();
            if (positionInfo != null) {
                Point point = getCursorPoint(positionInfo);
                if(point != null) {
                    showCandidateWindow(point.x, point.y);
                }
            }
        } else {
            hideCandidateWindow();
        }
        if (list != null && list.size() > 0) {
            candidateBar.setCandidateData(list, lastRecognizedAsGiven, givenPos, showNextPage);
        }
    }

    /**
     * Defaults showNextPage to true.
     */
    public void setCandidateData(List<String> list, boolean recognized, boolean lastRecognizedAsGiven, int givenPos) {
        setCandidateData(list, recognized, lastRecognizedAsGiven, givenPos, true);
    }

    /**
     * A result taken as given marks candidate 0; otherwise the position is -1. onCompleteRecognize
     * therefore passes 0 and onTemporaryRecognize passes -1. The second argument is passed on as
     * the recognized flag.
     */
    public void setCandidateData(List<String> candidates, boolean isTemporary, boolean isLastRecognizedAsGiven) {
        int givenPos = -1;
        if (isLastRecognizedAsGiven) {
            givenPos = 0;
        }
        setCandidateData(candidates, isTemporary, isLastRecognizedAsGiven, givenPos);
    }
    
    /**
     * Creates the popup on first use. A popup that is already showing is moved with update, where
     * -1 keeps its size; otherwise it is opened relative to this view's window with left and top
     * gravity.
     */
    public void showCandidateWindow(int x, int y) {
        if (candidateWindow == null) {
            createCandidateWindow();
        }

        Point point = computeCandidateWindowPosition(x, y);
        if (point != null) {
            if(candidateWindow.isShowing()) {
                candidateWindow.update(point.x, point.y + candidateWindowHOffset, -1, -1);
            } else {
                candidateWindow.showAtLocation(this, Gravity.LEFT | Gravity.TOP, point.x, point.y + candidateWindowHOffset);
            }
        }
    }
    
    /**
     * Only moves a popup that is already showing; it never creates or opens one.
     */
    public void updateCandidateWindow(int x, int y) {
        if (candidateWindow != null && candidateWindow.isShowing()) {
            Point point = computeCandidateWindowPosition(x, y);
            candidateWindow.update(point.x, point.y + candidateWindowHOffset, -1, -1);
        }
    }

    /**
     * Acts only in popup mode; it clears the bar's candidates before dismissing, so the next show
     * starts empty. In container mode the bar is left alone.
     */
    public void hideCandidateWindow() {
        if (candidateWindow != null && useCandidateWindow && candidateWindow.isShowing()) {
            candidateBar.cleanCandidate();
            candidateWindow.dismiss();
        }
    }

    public interface FreeInputTextChangeListener {

        public void onTextChanged(CharSequence s, int start, int before, int count);
    }

    /**
     * After forwarding to the caller's listener, the popup follows the cursor to its new position.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (textChangeListener != null)
            textChangeListener.onTextChanged(s, start, before, count);
        EditableText.PositionInfo positionInfo = getCursorPosition();
        if (positionInfo != null) {
            Point point = getCursorPoint(positionInfo);
            if (point != null) {
                updateCandidateWindow(point.x, point.y);
            }
        }
    }

    public void setFreeInputTextChangeListener(FreeInputTextChangeListener listenter) {
        textChangeListener = listenter;
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
    }

    /**
     * Scrolling makes the stored cursor point stale, so the popup is hidden rather than moved.
     */
    @Override
    public void onScrollChanged(int horiz, int vert) {
        hideCandidateWindow();
    }
    
    /**
     * Removing the overlay lets touches reach the text view while selecting text; onToNormalMode
     * brings it back.
     */
    @Override
    public void onToSelectionMode(){
        handwritingView.setVisibility(View.GONE);
    }
    
   @Override
    public void onToNormalMode(){
        handwritingView.setVisibility(View.VISIBLE);
    }

    /**
     * Losing window focus hides the popup so it does not float over another window.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            hideCandidateWindow();
        }
    }

    @Override
    public void onCompleteRecognize(List<String> list, List<Strokes>[][] strokes) {
        setCandidateData(list, true, true);
    }

    @Override
    public void onTemporaryRecognize(List<String> list, List<Strokes>[][] strokes) {
        setCandidateData(list, true, false);
    }

    /**
     * A "\n" gesture is sent as an Enter key press and a "\b" gesture as a Delete key press, each
     * as a down and up pair through the input connection. The up event gets a new event time but
     * shares the down time. Other gestures only hide the popup.
     */
    @Override
    public void onGesture(String gesture) {
        hideCandidateWindow();
        if (gesture != null && gesture.equals("\n")) {
            long now = SystemClock.uptimeMillis();

            KeyEvent event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_ENTER, 0, 0,
                                0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

            inputConnection.sendKeyEvent(event);
            event.recycle();
            
            event = new KeyEvent(SystemClock.uptimeMillis(), now, KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_ENTER, 0, 0,
                                0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputConnection.sendKeyEvent(event);
            event.recycle();
        }
        else if(gesture != null && gesture.equals("\b")){
            long now = SystemClock.uptimeMillis();

            KeyEvent event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_DEL, 0, 0,
                                0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

            inputConnection.sendKeyEvent(event);
            event.recycle();
            
            event = new KeyEvent(SystemClock.uptimeMillis(), now, KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_DEL, 0, 0,
                                0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputConnection.sendKeyEvent(event);
            event.recycle();
        
        }
        
    }

    /**
     * The pinyin component is given a context only while attached; onDetachedFromWindow releases
     * it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pinyinComponent != null)
            pinyinComponent.initializeContext(getContext());
    }

    /**
     * Detaching dismisses the popup, disposes the recognizer and releases the pinyin component.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (candidateWindow != null) {
            candidateWindow.dismiss();
        }
        handwritingView.disposeRecognizer();
        if (pinyinComponent != null)
            pinyinComponent.uninitializeContext();
    }

    /**
     * A null argument skips the replacement but still reruns setupEditText on the current view.
     * Setup then uses padding 0, which replaces the padding read from attributes.
     */
    public void setEditableText(EditableText editableText) {
        if (editableText != null) {
            removeView(this.editableText.getShowView());
            this.editableText = editableText;
            // The new text view takes the old one's place, under the handwriting view.
            addView(editableText.getShowView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (this.editableText != null)
            setupEditText(0);
    }

    public void setCursorDrawableRes(int cursorResId) {
        if (editableText != null) {
            editableText.setCursorDrawableRes(cursorResId);
        }
    }

    /**
     * Clears the view id, applies uniform padding, takes focus and installs the listeners, then
     * creates a fresh input connection for the current text view.
     */
    private void setupEditText(int padding) {
        editableText.setId(View.NO_ID);
        editableText.setPadding(padding, padding, padding, padding);
        editableText.requestFocusFromTouch();
        editableText.setEditableTextListener(FreeInputEditText.this);
        editableText.setOnFocusChangeListener(focusChangeListener);
        // The text may have taken focus before the listener was set, so the bar is matched to it.
        focusChangeListener.onFocusChange(editableText.getShowView(), editableText.getShowView().hasFocus());
        // While the popup shows, every touch on the text is consumed and ACTION_UP hides the
        // popup, so that first tap dismisses it without moving the cursor.
        editableText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(candidateWindow != null && candidateWindow.isShowing()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                       hideCandidateWindow(); 
                    }
                    
                    return true;
                }
                return false;
            }
        });
        // Clicks go to the caller's listener when one is set; without one, a side-key click falls
        // back to the text view's own action popup, and pen or finger clicks are dropped.
        editableText.setClickEventistener(new EditableText.ClickEventListener() {
            @Override
            public void onSideKeyClicked() {
                if (clickEventListener != null) {
                    clickEventListener.onSideKeyClicked();
                } else {
                    editableText.updateSideKeyActionPopup();

                }

            }

            @Override
            public void onPenClicked() {
                if (clickEventListener != null) {
                    clickEventListener.onPenClicked();
                } 
            }

            @Override
            public void onFiguerClicked() {
                if (clickEventListener != null) {
                    clickEventListener.onFiguerClicked();   
                }
            }
           
        });
        // An empty EditorInfo is passed only to obtain the connection; it replaces any earlier
        // one.
        EditorInfo editorInfo = new EditorInfo();
        inputConnection = editableText.onCreateInputConnection(editorInfo);
    }

    /**
     * The order matters: the text view is added and set up first, so the overlay added after it
     * draws above it and gets touches first.
     */
    private void initViews(Context context, AttributeSet attrs) {

        handwritingView.setId(View.NO_ID); 
        controlBarView.setId(View.NO_ID); 
        int textPadding = 0;
        if (attrs != null) {
            TypedArray arr = null;
            try {
                arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FreeInput, 0, 0);  
                // The FreeInput_text_padding dimension is truncated to whole pixels, so 8.6 px
                // gives 8; without attributes the padding is 0.
                textPadding = (int)arr.getDimension(R.styleable.FreeInput_text_padding, 0.0f); 
            } finally {
                if (arr != null)
                    arr.recycle();
            } 
        }
        // setup edit text view
        LayoutParams editLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(editableText.getShowView(), editLayout);
        setupEditText(textPadding);
        
        // set up handwriting view
        LayoutParams handwritingLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(handwritingView, handwritingLayout);
        handwritingView.setRecognizeCallback(this);
        handwritingView.setHandwritingEventListener(handwritingListener);
        
        // set up candidate bar
        candidateBar = new CandidateBar(context);
        candidateBar.setCandidateListener(this);
        
        // setup control bar view
        controlBarView.setInputResultListener(inputResultListener);
        

        // The component from getInstance is handed to the candidate bar here and initialized only
        // in onAttachedToWindow.
        pinyinComponent = PinyinComponent.getInstance();
        candidateBar.setPinyinService(pinyinComponent);
        candidateBar.setFreeInputEditor(this);
    }
    
    /**
     * Moves the cursor position into this view's coordinates by subtracting the top padding and
     * the text's vertical scroll: topY 120, padding 10 and scroll 40 give 70.
     */
    private Point getCursorPoint(EditableText.PositionInfo position) {
        if(position != null) {
            return new Point(position.topX, position.topY - getPaddingTop() - editableText.getScrollY());
        }
        return null;
    }
    
    /**
     * The size is fixed when the window is created, from this view's width at that moment; later
     * changes in width are not applied.
     */
    private void createCandidateWindow() {
        candidateWindow = new PopupWindow();
        candidateWindow.setWidth(getCandidateWindowWidth());
        candidateWindow.setHeight(getCandidateWindowHeight());
        
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        candidateBar.setLayoutParams(params);
        candidateWindow.setContentView(candidateBar);
    }

    // Places the window above the given point, kept inside this view's right edge.
    private Point computeCandidateWindowPosition(int x, int y) {
        // Example: a cursor at (700, 300), popup height 60 and width 400, with this view at (20,
        // 100) in the window and 720 wide. y becomes 240 + 100 = 340 and x becomes 720; 720 + 400
        // exceeds 20 + 720, so x is pulled back to 340.
        y -= candidateWindow.getHeight();

        int[] location = new int[2];
        getLocationInWindow(location);
        
        x += location[0];
        y += location[1];
        if (x + candidateWindow.getWidth() > location[0] + getWidth()) {
            x = location[0] + getWidth() - candidateWindow.getWidth();
        }

        return new Point(x, y);
    }

    /**
     * Uses the selection start, so with a range selected the popup is placed at the start of the
     * range.
     */
    private EditableText.PositionInfo getCursorPosition() {
        int cursor = editableText.getSelectionStart();
        return editableText.getOffsetPositonInfo(cursor);
    }
    
    /**
     * The width is first capped at this view's width and then raised to at least the minimum, so
     * the minimum wins in a narrow view: dimension 600, view 480 and minimum 520 give 520.
     */
    private int getCandidateWindowWidth() {
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.candidate_popup_window_width);
        int miniwidth = getContext().getResources().getDimensionPixelSize(R.dimen.candidate_popup_window_mini_width);
        if (width > getWidth()) {
            width = getWidth();
        }
        if (width < miniwidth) {
            width = miniwidth;
        }
        return width;
    }
    
    private int getCandidateWindowHeight() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.candidate_popup_window_height);
    }

    private void simulateClick(float x, float y) {
        // Only an ACTION_UP at the tap's centre is sent, without a source so that it counts as pen
        // input. The coordinates come from the handwriting view, which fills the same area as the
        // text view because both match the parent.
        MotionEvent tempEvent = MotionEvent.obtain(System.currentTimeMillis(),
                System.currentTimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        tempEvent.setSource(InputDevice.SOURCE_UNKNOWN);
        editableText.onTouchEvent(tempEvent);
        tempEvent.recycle();
        // The pen-click callback is made after the synthetic event, whether or not the text view
        // acted on it.
        if (clickEventListener != null) {
            clickEventListener.onPenClicked();
        }
    }

    public void setClickEventListener(EditableText.ClickEventListener listenter) {
        clickEventListener = listenter;
    }

    
    private final Scrawl.HandwritingEventListener handwritingListener = new Scrawl.AbstractHandwritingEventListener() {
        // Five dp converted with the system display metrics: at density 2 it is 10 px.
        private final float tapThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, Resources.getSystem().getDisplayMetrics());
        private final RectF strokeBounds = new RectF();
        // a stroke that stays within the threshold is treated as a tap
        private boolean isTap = false;

        // Grows the stroke's bounds with each historical point and the current point. The result
        // is 2, or 0x32 while the bounds stay under the threshold in both width and height.
        @Override
        public int onPenMove(MotionEvent event) {
            int ret = 2;
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; ++i) {
                strokeBounds.union(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            strokeBounds.union(event.getX(), event.getY());

            if (strokeBounds.width() < tapThreshold && strokeBounds.height() < tapThreshold) {
                ret |= 0x30;
                isTap = true;
            } else {
                isTap = false;
            }
            return ret;
        }

        @Override
        public int onStrokeEnd(StrokesRenderer renderer) {
            // A tap made while recognized strokes are pending ends the stroke with no renderer
            // instead of clicking. A tap with none pending becomes a click at the centre of the
            // bounds and hides the popup. Both tap cases return 1; other strokes go to
            // onStrokeEnd2.
            if (isTap) {
                int size = handwritingView.getRecognizingStrokesSize();
                if (size >= 1) {
                    handwritingView.onStrokeEnd2(null);
                } else {
                    simulateClick(strokeBounds.centerX(), strokeBounds.centerY());
                    hideCandidateWindow();
                }
                return 1;
            }
            return handwritingView.onStrokeEnd2(renderer);
        }

        // Each stroke hides the soft keyboard, focuses the text, and resets the bounds and tap
        // flag to the starting point before the overlay starts its stroke.
        @Override
        public int onStrokeStart(MotionEvent event) {
            showSoftInput(false);
            editableText.requestFocus();
            strokeBounds.set(event.getX(), event.getY(), event.getX(), event.getY());
            isTap = false;
            return handwritingView.onStrokeStart2(new PointF(event.getX(), event.getY()));

        }
    };
    
    private final ControlBarView.InputResultListener inputResultListener = new ControlBarView.InputResultListener() {
        @Override
        public void inputTextResult(String text) {
            hideCandidateWindow();
            // A new cursor position of 1 places the cursor just after the committed text.
            inputConnection.commitText(text, 1);
        }

        @Override
        public void inputControlResult(int inputControl) {
            hideCandidateWindow();
            switch (inputControl) {
            // Back deletes the selection if there is one, or else calls delete(1). The input method
            // key brings up the soft input. Other values only hide the popup.
            case ControlBarView.SYMBOL_BACK_ACTION:
                if (editableText.hasSelection()) {
                    editableText.deleteSelection();
                } else {
                    editableText.delete(1);
                }
                break;
            case ControlBarView.SYMBOL_INPUT_METHOD_ACTION:
                showSoftInput(true);
                break;
            default:
                break;
            }
        }
        
    };
    
    private final OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The control bar is visible only while the text view has focus; focus changes from
            // other views are ignored.
            if (v == editableText.getShowView() && !hasFocus) {
                hideCandidateWindow();
                controlBarView.setVisibility(View.INVISIBLE);
                
            } else if (v == editableText.getShowView() && hasFocus) {
                
                controlBarView.setVisibility(View.VISIBLE);
            }
            
        }
    };

    @Override
    public void selectCandidate(String candidate, boolean candidateUsed) {
        // A used candidate is always committed, and its time is recorded unless a deletion came
        // after the last pick. An unused one is committed only when more than 1000 ms have passed
        // since that time: a used pick at 0 ms makes an unused pick at 800 ms do nothing, while
        // one at 1200 ms is committed.
        if (candidateUsed) {
            inputConnection.commitText(candidate, 1);
            if (!candidateDeleted)
                lastSelectTime = System.currentTimeMillis();
        } else {
            long current = System.currentTimeMillis();
            if (current - lastSelectTime > 1000) {
                inputConnection.commitText(candidate, 1);
            }
        }

        // The deletion flag applies only to the next pick, so it is cleared after each one.
        candidateDeleted = false;
    }

    /**
     * Set by deleteCandidate, so that selectCandidate can tell a pick made after a deletion.
     */
    private boolean candidateDeleted = false;
    @Override
    public void deleteCandidate(int length) {
        // Deletes length characters through the text view and marks the deletion for the next
        // selectCandidate call.
        candidateDeleted = true;
        editableText.delete(length);
    }

    @Override
    public void updateCandidate(int length, String newText) {
    }
    
    public void setHint(String hint) {
        editableText.setEditabkeTextHint(hint);
    }
    
    public void setHintTextColor(int color) {
        editableText.setEditabkeTextHintTextColor(color);
    }
    

}
