/*
 * Draws two draggable handle popups at the start and end of a text view's selection and lets the
 * user drag either handle to change the selection. Updating places each handle at the bottom of
 * the line holding its offset, converted to window coordinates, and hides a handle whose point
 * falls outside the text view. Dragging records which selection edge was grabbed and which stays
 * fixed, maps each move to a text offset and sets the selection between the two. mTouchingArrow
 * reports an active touch, and the listener hears when a touch ends. show() must be called before
 * updates take effect; dismiss() hides both handles.
 */
package com.elnovex.freeinputeditor.textblockcomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovex.freeinputeditor.R;
import com.elnovex.widget.InkBrowser;

public class TextBlockSelectionArrows {
    private final Context mContext;
    private final TextView mTextView = null;
    /**
     * The start popup draws the left handle drawable and the end popup the right one; both are
     * built once by the constructor.
     */
    private ArrowPopup mStartContainer, mEndContainer;
    /**
     * Gate for updatePosBySelection, set by show and cleared by dismiss.
     */
    private boolean mShowing;
    private Drawable mDrawableLtr, mDrawableRtl;
    private boolean mTouchingArrow;
    private OnTextBlockSelectionArrowDragListener mArrowDragListener;

    public TextBlockSelectionArrows(InkBrowser inkBrowser) {
        mContext = inkBrowser.getContext();
        initDefaultDrawable();
        initContainer();
    }

    public void show() {
        mShowing = true;
        updatePosBySelection();
    }
    
    public void updatePosBySelection() {
        if (!mShowing) {
            return;
        }

        int selectionStart = mTextView.getSelectionStart();
        int selectionEnd = mTextView.getSelectionEnd();
        // A selection made backwards has start greater than end; swapping keeps the start handle
        // on the lower offset.
        if (selectionStart > selectionEnd) {
            int swap = selectionStart;
            selectionStart = selectionEnd;
            selectionEnd = swap;
        }
        
        // The start handle is shifted left by its full width so its right edge meets the character
        // boundary, while the end handle's left edge sits on it.
        updateArrowPos(selectionStart, mStartContainer, -mStartContainer.getIntrinsicWidth());
        updateArrowPos(selectionEnd, mEndContainer, 0);
    }
    
    /**
     * Hides both handles when the text view is not shown on screen or no longer has a selection.
     */
    public void dismissIfNeed() {
        if (!mTextView.isShown() || !mTextView.hasSelection()) {
            dismiss();
        }
    }

    /**
     * Later updatePosBySelection calls do nothing until show() runs again.
     */
    public void dismiss() {
        mStartContainer.dismiss();
        mEndContainer.dismiss();
        mShowing = false;
    }
    
    public boolean isShowing() {
        return mShowing;
    }
    
    public boolean isTouchArrow() {
        return mTouchingArrow;
    }
    
    public void setOnArrowDragListener(OnTextBlockSelectionArrowDragListener l) {
        mArrowDragListener = l;
    }
    
    /**
     * The point is the glyph's x at pos minus 0.5, truncated, and the bottom of its line, moved
     * into window coordinates by padding, scroll and the view's window position. For layout x
     * 120.0, left padding 8, scroll 0 and view x 30, x becomes 119 + 8 + 30 = 157.
     */
    private void updateArrowPos(int pos, ArrowPopup container, int xOffset) {
        Layout layout = mTextView.getLayout();
        int line = layout.getLineForOffset(pos);
        int x = (int)(layout.getPrimaryHorizontal(pos) - 0.5f);
        int y = layout.getLineBottom(line);
        int[] loc = new int[2];
        mTextView.getLocationInWindow(loc);
        x += (mTextView.getCompoundPaddingLeft() - mTextView.getScrollX() + loc[0]);
        y += (mTextView.getExtendedPaddingTop() - mTextView.getScrollY() + loc[1]);
        
        // The bounds test runs before xOffset is added; a point outside the view, such as text
        // scrolled away, leaves the popup in place with its content invisible.
        if (x < loc[0] || x > loc[0] + mTextView.getWidth()
                || y < loc[1] || y > loc[1] + mTextView.getHeight()) {
            container.getContentView().setVisibility(View.INVISIBLE);
            return;
        }

        container.getContentView().setVisibility(View.VISIBLE);
        x += xOffset;
        // Passing -1 for width and height keeps the showing popup's current size while moving it.
        if (container.isShowing()) {
            container.update(x, y, -1, -1);
        } else {
            container.showAtLocation(mTextView, Gravity.NO_GRAVITY, x, y);
        }
    }
    
    /**
     * The null checks make the drawables load only once.
     */
    private void initDefaultDrawable() {
        if (mDrawableLtr == null) {
            mDrawableLtr = mContext.getResources().getDrawable(R.drawable.text_select_handle_left);
        }
        if (mDrawableRtl == null) {
            mDrawableRtl = mContext.getResources().getDrawable(R.drawable.text_select_handle_right);
        }
    }
    
    private void initContainer() {
        mStartContainer = new ArrowPopup();
        mStartContainer.setFocusable(true);
        mStartContainer.setContentView(new ArrowView(mContext, mDrawableLtr, true));
        mEndContainer = new ArrowPopup();
        mEndContainer.setFocusable(true);
        mEndContainer.setContentView(new ArrowView(mContext, mDrawableRtl, false));
    }
    
    /**
     * Uses the platform text-select-handle window style, layers as an application sub-panel and,
     * with clipping off, may extend past the screen edges.
     */
    private class ArrowPopup extends PopupWindow {
        public ArrowPopup() {
            super(mContext, null, android.R.attr.textSelectHandleWindowStyle);
            
            setSplitTouchEnabled(true);
            setClippingEnabled(false);
            setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
            setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }
        
        /**
         * Returns the drawable's intrinsic width for an ArrowView, the laid-out width for any
         * other view, and 0 before any content is set.
         */
        public int getIntrinsicWidth() {
            View v = getContentView();
            if (v == null) {
                return 0;
            }
            
            if (v instanceof ArrowView) {
                return ((ArrowView)v).getInstrinsicWidth();
            }
            
            return v.getWidth();
        }
    }
    
    private class ArrowView extends View {
        private final Drawable drawable;
        private final boolean isStartHandle;

        /**
         * dragOffset is the moving selection edge; -1 means the touch-down hit neither edge, and
         * moves are then ignored.
         */
        private int dragOffset = -1;
        // The fixed offset of anchor
        // one side is fixed, another side is move
        private int fixedOffset = -1;

        public ArrowView(Context context, Drawable drawable, boolean isStartHandle) {
            super(context);
            this.drawable = drawable;
            this.isStartHandle = isStartHandle;
        }

        public int getInstrinsicWidth() {
            return drawable.getIntrinsicWidth();
        }

        // Used to track offset
        private float touchDownX, touchDownY;
        // Whether the offset is measured from the right edge of the handle
        private boolean reversed;
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                // The touch point inside the handle is kept so offsetForEvent can subtract it and
                // follow the handle's corner rather than the finger.
                case MotionEvent.ACTION_DOWN: {
                    mTouchingArrow = true;
                    touchDownX = event.getX();
                    touchDownY = event.getY();

                    reversed = isStartHandle;
                    
                    int selectionStart = mTextView.getSelectionStart();
                    int selectionEnd = mTextView.getSelectionEnd();
                    
                    int offset = offsetForEvent(event);
                    
                    // The grabbed edge is found by mapping the touch to an offset and comparing it
                    // with both ends; with selection 5..12 and a mapped offset of 12, 12 becomes
                    // the dragged edge and 5 the fixed one.
                    if (offset == selectionStart) {
                        dragOffset = selectionStart;
                        fixedOffset = selectionEnd;
                    } else if (offset == selectionEnd) {
                        dragOffset = selectionEnd;
                        fixedOffset = selectionStart;
                    } else {
                        dragOffset = -1;
                        fixedOffset = -1;
                    }
                    
                    break;
                }

                // reversed returns to the handle's own side so the next drag measures from its
                // usual edge.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchingArrow = false;
                    
                    if (mArrowDragListener != null) {
                        mArrowDragListener.onSelectionArrowDragFinish();
                    }

                    reversed = isStartHandle;
                    break;

                // Moves are skipped with no grabbed edge, an unmapped position (-1) or an
                // unchanged offset.
                case MotionEvent.ACTION_MOVE: {
                    if (dragOffset == -1) {
                        break;
                    }
                    
                    int curOffset = offsetForEvent(event);
                    
                    if (curOffset == -1 || curOffset == dragOffset) {
                        break;
                    }
                    
                    // When the dragged edge crosses the fixed one, reversed flips and the offset
                    // is recomputed from the other side of the handle; dragging the end handle
                    // from 12 past a fixed 5 to offset 3 sets reversed and re-measures with the
                    // handle width added.
                    if (curOffset < fixedOffset && !reversed) {
                        reversed = true;
                        curOffset = offsetForEvent(event);
                    } else if (curOffset > fixedOffset && reversed) {
                        reversed = false;
                        curOffset = offsetForEvent(event);
                    } 
                    
                    dragOffset = curOffset;
                    // The fixed edge is passed as the anchor, so start may exceed end afterwards;
                    // updatePosBySelection reorders them.
                    Selection.setSelection((Spannable)mTextView.getText(), fixedOffset, dragOffset);
                }
            }
            // Continue to dispatch
            return false;
        }
        
        /**
         * Runs the same down, move and up handling at dispatch without calling the superclass, and
         * reports every event as unhandled.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mTouchingArrow = true;
                    touchDownX = event.getX();
                    touchDownY = event.getY();

                    reversed = isStartHandle;
                    
                    int selectionStart = mTextView.getSelectionStart();
                    int selectionEnd = mTextView.getSelectionEnd();
                    
                    int offset = offsetForEvent(event);
                    
                    if (offset == selectionStart) {
                        dragOffset = selectionStart;
                        fixedOffset = selectionEnd;
                    } else if (offset == selectionEnd) {
                        dragOffset = selectionEnd;
                        fixedOffset = selectionStart;
                    } else {
                        dragOffset = -1;
                        fixedOffset = -1;
                    }
                    
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchingArrow = false;
                    
                    if (mArrowDragListener != null) {
                        mArrowDragListener.onSelectionArrowDragFinish();
                    }

                    reversed = isStartHandle;
                    break;

                case MotionEvent.ACTION_MOVE: {
                    if (dragOffset == -1) {
                        break;
                    }
                    
                    int curOffset = offsetForEvent(event);
                    
                    if (curOffset == -1 || curOffset == dragOffset) {
                        break;
                    }
                    
                    if (curOffset < fixedOffset && !reversed) {
                        reversed = true;
                        curOffset = offsetForEvent(event);
                    } else if (curOffset > fixedOffset && reversed) {
                        reversed = false;
                        curOffset = offsetForEvent(event);
                    } 
                    
                    dragOffset = curOffset;
                    Selection.setSelection((Spannable)mTextView.getText(), fixedOffset, dragOffset);
                }
            }
            return false;
        }

        /**
         * Raw screen point minus the touch-down offset, less the text view's screen position,
         * gives the handle's top-left corner in view coordinates, or its top-right when reversed.
         * y is lowered by 5 before the lookup, moving the probe up from the handle top, which sits
         * at the line bottom.
         */
        private int offsetForEvent(MotionEvent event) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            
            int[] loc =  new int[2];
            mTextView.getLocationOnScreen(loc);
            
            float x = rawX - touchDownX - loc[0];
            float y = rawY - touchDownY - loc[1];
            
            if (reversed) {
                x += this.getInstrinsicWidth();
            }
            
            return mTextView.getOffsetForPosition(x, y - 5);
        }
        
        /**
         * Sized exactly to the drawable's intrinsic size, whatever the parent's measure specs.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
        @Override
        protected void onDraw(Canvas c) {
            // Stretches the drawable over the view's current bounds, read from its left, right,
            // top and bottom fields.
            drawable.setBounds(0, 0, mRight - mLeft, mBottom - mTop);
            drawable.draw(c);
        }
    }
    
    /**
     * Called on every up or cancel of a handle touch, whether or not the selection changed.
     */
    public interface OnTextBlockSelectionArrowDragListener {
        public void onSelectionArrowDragFinish();
    }
}
