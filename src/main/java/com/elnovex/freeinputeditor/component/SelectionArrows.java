/*
 * Shows two draggable handle popups at the start and end of a TextView's selection and lets the
 * user drag either one to change the selection. show sets a showing flag and places both popups
 * from the current selection; updatePosBySelection must be called again after scrolling or
 * selection changes to move them. Each handle's ArrowView maps its touch position back to a text
 * offset and calls Selection.setSelection with the other end kept fixed, then reports the end of
 * the drag to an optional listener. mTouchingArrow is shared by both handles and is true between a
 * down event and the matching up or cancel.
 */
package com.elnovex.freeinputeditor.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovex.freeinputeditor.R;

public class SelectionArrows{

    /**
     * Called on every up or cancel of a handle touch, whether or not the selection moved.
     */
    public static interface OnSelectionArrowDragListener{
        public void onSelectionArrowDragFinish();
    }

    private TextView mTextView;
    private Context mContext;

    private ArrowPopup mStartContainer;
    private ArrowPopup mEndContainer;

    private Drawable mDrawableLtr;
    private Drawable mDrawableRtl;

    private OnSelectionArrowDragListener mArrowDragListener;

    /**
     * mShowing gates updatePosBySelection, so positions are only applied between show and dismiss.
     */
    private boolean mShowing;
    private boolean mTouchingArrow;

    public SelectionArrows(TextView view){
        mTextView = view;
        mContext = mTextView.getContext();

        initDefaultDrawable();
        initContainer();
    }

    public void show(){
        mShowing = true;
        updatePosBySelection();
    }

    public void updatePosBySelection(){
        if(!mShowing)return;

        int start = mTextView.getSelectionStart();
        int end = mTextView.getSelectionEnd();

        // The anchor can lie after the end once a handle has been dragged past the other, so the
        // offsets are ordered first; e.g. start 9 and end 4 place the start handle at 4 and the
        // end handle at 9.
        if(start > end){
            int tmp = start;
            start = end;
            end = tmp;
        }

        // The start handle is shifted left by its own width so its point sits on the character
        // boundary, while the end handle hangs to the right of it.
        updateArrowPos(start, mStartContainer, -mStartContainer.getIntrinsicWidth());
        updateArrowPos(end,   mEndContainer,    0);
    }

    public void dismissIfNeed(){
        // Handles are removed once the TextView is hidden or its selection is gone.
        if(!mTextView.isShown() || !mTextView.hasSelection()){
            dismiss();
        }
    }

    public void dismiss(){
        mStartContainer.dismiss();
        mEndContainer.dismiss();
        mShowing = false;
    }

    public boolean isShowing(){
        return mShowing;
    }

    public boolean isTouchArrow(){
        return mTouchingArrow;
    }

    public void setOnArrowDragListener(OnSelectionArrowDragListener l){
        mArrowDragListener = l;
    }

    private class ArrowPopup extends PopupWindow{

        public ArrowPopup(){
            // Uses the platform's selection-handle popup style; clipping is off so a handle may
            // extend past the window edge, and split touch lets each handle take its own touches.
            super(mContext,null,android.R.attr.textSelectHandleWindowStyle);
            setFocusable(true);
            setSplitTouchEnabled(true);
            setClippingEnabled(false);
            setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * For an ArrowView the drawable's width is known before layout; other content reports its
         * laid-out width, and no content reports 0.
         */
        public int getIntrinsicWidth(){
            View v = getContentView();
            if(v == null)return 0;

            if(v instanceof ArrowView)return ((ArrowView)v).getInstrinsicWidth();

            return v.getWidth();
        }
    }

    private class ArrowView extends View{
        private Drawable drawable;
        /**
         * movingOffset is the dragged end and fixedOffset the other end; -1 in both means the drag
         * did not begin on a selection end, so moves are ignored.
         */
        private int movingOffset = -1;
        private int fixedOffset = -1;
        private float touchDownX;
        private float touchDownY;
        private boolean isStartArrow;
        /**
         * isFlipped tells getOffsetForEvent that the handle's point is on its right edge; it
         * starts equal to isStartArrow and toggles whenever the dragged end crosses the fixed end.
         */
        private boolean isFlipped;

        public ArrowView(Context context,Drawable drawable,boolean start){
            super(context);

            this.drawable = drawable;
            this.isStartArrow = start;

            setFocusable(true);
        }

        public int getInstrinsicWidth(){
            return drawable.getIntrinsicWidth();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                mTouchingArrow = true;

                touchDownX = event.getX();
                touchDownY = event.getY();

                isFlipped = isStartArrow;

                // A drag counts only when the touch maps to a current selection end; e.g. with
                // selection 4..9 a touch resolving to 9 moves the end and keeps 4 fixed.
                int eventOffset = getOffsetForEvent(event);

                int selStart = mTextView.getSelectionStart();
                int selEnd = mTextView.getSelectionEnd();
                if (eventOffset == selStart) {
                    movingOffset = selStart;
                    fixedOffset = selEnd;
                } else if (eventOffset == selEnd) {
                    movingOffset = selEnd;
                    fixedOffset = selStart;
                } else {
                    movingOffset = -1;
                    fixedOffset = -1;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if(movingOffset == -1)return true;

                int offset = getOffsetForEvent(event);
                if(offset == -1 || offset == movingOffset)return true;

                // When the dragged end crosses the fixed end, the handle's point changes side, so
                // the offset is recomputed with the new flip state.
                if(offset < fixedOffset && !isFlipped){
                    isFlipped = true;
                    offset = getOffsetForEvent(event);
                }else if(offset > fixedOffset && isFlipped){
                    isFlipped = false;
                    offset = getOffsetForEvent(event);
                }

                movingOffset = offset;

                Spannable text = (Spannable) mTextView.getText();
                // fixedOffset is passed as the anchor, so after a crossing the selection's start
                // lies after its end, which updatePosBySelection reorders.
                Selection.setSelection(text, fixedOffset, movingOffset);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchingArrow = false;
                if(mArrowDragListener != null){
                    mArrowDragListener.onSelectionArrowDragFinish();
                }
                // The flip state is reset so the next drag starts from the handle's resting shape.
                isFlipped = isStartArrow;
                break;
            }
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The view is exactly the drawable's intrinsic size, ignoring the parent's
            // constraints.
            setMeasuredDimension(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawable.setBounds(0, 0, mRight - mLeft, mBottom - mTop);
            drawable.draw(canvas);
        }

        private int getOffsetForEvent(MotionEvent event){
            final float ex = event.getRawX();
            final float ey = event.getRawY();

            int[] pos = new int[2];
            mTextView.getLocationOnScreen(pos);

            // Removing the touch-down point inside the handle and the TextView's screen origin
            // gives the handle's top-left corner relative to the TextView, so the text under the
            // handle's point is chosen rather than the text under the finger.
            float tx = ex - touchDownX - pos[0];
            float ty = ey - touchDownY - pos[1];

            if(isFlipped){
                tx += getInstrinsicWidth();
            }

            // The handle's top sits on the bottom of its line, so moving up 5 pixels lands the
            // lookup inside that line rather than on the line below.
            return mTextView.getOffsetForPosition(tx,ty - 5);
        }
    }

    /**
     * Converts an offset to window coordinates: the character's x and its line's bottom are
     * shifted by the text area's padding, less the scroll, plus the TextView's window location,
     * with 0.5 taken off x before truncating.
     */
    private void updateArrowPos(int offset,ArrowPopup arrowPopup,int xOff){
        Layout layout = mTextView.getLayout();
        int line = layout.getLineForOffset(offset);
        int posX = (int)(layout.getPrimaryHorizontal(offset) - 0.5f);
        int posY = layout.getLineBottom(line);

        int[] pos = new int[2];
        mTextView.getLocationInWindow(pos);

        posX += mTextView.getCompoundPaddingLeft() - mTextView.getScrollX() + pos[0];
        posY += mTextView.getExtendedPaddingTop() - mTextView.getScrollY() + pos[1];

        // A point outside the TextView's bounds hides the handle's content without dismissing the
        // popup, so the handle reappears in place once the text scrolls back.
        if(posX < pos[0] || posX > pos[0] + mTextView.getWidth() ||
                posY < pos[1] || posY > pos[1] + mTextView.getHeight()){ 
            arrowPopup.getContentView().setVisibility(View.INVISIBLE);
        }else{
            arrowPopup.getContentView().setVisibility(View.VISIBLE);
            posX += xOff;
            if(arrowPopup.isShowing()){
                arrowPopup.update(posX, posY, -1, -1);
            }else{
                // On first show the popup is made non-focusable and given an empty background
                // drawable, then placed at the computed window position.
                arrowPopup.setFocusable(false);
                arrowPopup.setBackgroundDrawable(new BitmapDrawable());
                arrowPopup.showAtLocation(mTextView, Gravity.NO_GRAVITY, posX, posY);
            }
        }
    }

    private void initDefaultDrawable(){
        if (mDrawableLtr == null) {
            mDrawableLtr = mContext.getResources().getDrawable(
                    R.drawable.text_select_handle_left);
        }
        if (mDrawableRtl == null) {
            mDrawableRtl = mContext.getResources().getDrawable(
                    R.drawable.text_select_handle_right);
        }
    }

    /**
     * The start handle uses the left-pointing drawable and the end handle the right-pointing one,
     * each with its matching start flag.
     */
    private void initContainer(){
        mStartContainer = new ArrowPopup();
        mStartContainer.setContentView(new ArrowView(mContext,mDrawableLtr,true));
        mEndContainer = new ArrowPopup();
        mEndContainer.setContentView(new ArrowView(mContext,mDrawableRtl,false));
    }
}
