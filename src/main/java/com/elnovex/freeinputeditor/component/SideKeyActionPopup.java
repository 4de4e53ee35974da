/*
 * Shows a small floating Paste button just above the text cursor of a TextView when nothing is
 * selected. The constructor builds the popup's content once: a horizontal layout holding a single
 * inflated label. show measures that content and places it through updatePosition, which callers
 * re-run to follow the cursor or scrolling. Tapping the label asks the TextView to paste and then
 * closes the popup. mShow records whether the popup is meant to be up and guards show,
 * updatePosition and dismiss against repeated calls.
 */
package com.elnovex.freeinputeditor.component;

import android.content.Context;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovex.freeinputeditor.R;

public class SideKeyActionPopup implements View.OnClickListener{

    private Context mContext;
    private TextView mTextView;

    private PopupWindow mActionPopup;
    private ViewGroup mContentView;
    private TextView mPasteTextView;
    
    private boolean mShow;

    public SideKeyActionPopup(TextView textView) {
        mTextView = textView;
        mContext = textView.getContext();

        mActionPopup = new PopupWindow();
        mActionPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        mActionPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mActionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout linear = new LinearLayout(mContext);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        mContentView = linear;

        mContentView.setLayoutParams(wrapContent);
        mContentView.setBackgroundResource(R.drawable.side_key_action_popup_paste_window);

        // Inflated with no parent, so the layout params are set explicitly afterward.
        mPasteTextView = (TextView) inflater.inflate(R.layout.side_key_action_popup_text, null);
        mPasteTextView.setLayoutParams(wrapContent);
        mContentView.addView(mPasteTextView);
        mPasteTextView.setText(com.android.internal.R.string.paste);
        mPasteTextView.setOnClickListener(this);
        mPasteTextView.setTextColor(mContext.getResources().getColor(R.color.select_black));
        mActionPopup.setContentView(mContentView);
    }

    @Override
    public void onClick(View view) {
        // Only the paste label is handled; the popup closes once the TextView has been asked to
        // paste.
        if(view == mPasteTextView){
            mTextView.onTextContextMenuItem(android.R.id.paste);
            dismiss();
        }
    }

    public void show(){
        if(mShow)return;
        // Nothing is shown over a selection, and a second show while already up is ignored.
        if(mTextView.hasSelection())return;

        mShow = true;
        // Measuring first gives updatePosition the width and height it needs to centre and raise
        // the popup.
        measureContent();
        updatePosition();
    }

    public void updatePosition(){
        if(!mShow)return;

        // The cursor is taken as the selection end; with no selection both ends are equal.
        int selCur = mTextView.getSelectionEnd();

        Layout layout = mTextView.getLayout();
        int line = layout.getLineForOffset(selCur);
        int y = layout.getLineTop(line) - mTextView.getScrollY();
        float x =  layout.getPrimaryHorizontal(selCur) - mTextView.getScrollX();

        int width = mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();

        int[] pos = new int[2];
        mTextView.getLocationInWindow(pos);

        // The popup is centred on the cursor with its bottom at the top of the cursor's line; e.g.
        // a cursor at x 120, a view at window x 0 with padding 10 and a popup 80 wide give posX
        // 120 + 10 - 40 = 90.
        int posX = pos[0] + mTextView.getPaddingLeft() + (int)x - width / 2;
        int posY = pos[1] + mTextView.getPaddingTop() + (int)y - height;

        if(mActionPopup.isShowing()){
            mActionPopup.update(posX, posY, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{
            mActionPopup.showAtLocation(mTextView, Gravity.NO_GRAVITY, posX, posY);
        }
        
        // When the cursor line scrolls above or below the view, the content is hidden but the
        // popup stays shown, so mShow stays true and a later update can reveal it.
        if(y < 0 || y > mTextView.getHeight()){
            mContentView.setVisibility(View.INVISIBLE);
        }else{
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    public void dismiss(){
        if(mShow){
            mShow = false;
            mActionPopup.dismiss();
        }
    }
    
    public boolean isShowing(){
        return mShow;
    }

    private void measureContent(){
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // AT_MOST with the display size lets the content wrap to its natural size while staying
        // within the screen.
        mContentView.measure(
                MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, MeasureSpec.AT_MOST));
    }
}
