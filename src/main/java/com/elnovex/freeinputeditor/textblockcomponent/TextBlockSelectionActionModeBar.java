/*
 * Shows a full-width bar of cancel, cut, copy, delete and paste buttons over a text block view
 * while it has a word selected, and forwards each tap to the matching operation on that view. Each
 * time the bar is shown it re-checks the clipboard to decide whether paste and its divider appear.
 * Every tap and every dismissal ends the block view's selection mode, so closing the bar by any
 * route leaves selection mode off.
 */
package com.elnovex.freeinputeditor.textblockcomponent;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovex.eink.util.ClipBoardUtils;
import com.elnovex.freeinputeditor.FreeEditTextBlockView;
import com.elnovex.freeinputeditor.R;

public class TextBlockSelectionActionModeBar extends
    NotepadPopupWindow {

    private final TextView cutButton;
    private final TextView copyButton;
    private final TextView cancelButton;
    private final TextView deleteButton;
    private final TextView pasteButton;
    private final View pasteDivider;

    /**
     * Hides the parent's wrap-content constant; the constructor's setWidth call overrides the
     * width the parent constructor already set.
     */
    public static final int DROPDOWN_MENU_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;
    
    public static final int DROPDOWN_MENU_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final FreeEditTextBlockView blockView;

    public TextBlockSelectionActionModeBar(Context context, int layoutId,
            FreeEditTextBlockView blockView) {
        super(context, layoutId);
        setWidth(DROPDOWN_MENU_WIDTH); 
        
        // Each lookup needs the inflated layout to contain the id, or the cast view is null and
        // the following setTextColor call throws.
        cancelButton = (TextView) findViewById(R.id.title_selection_cancel);
        cancelButton.setTextColor(context.getResources().getColor(R.color.select_black));
        cutButton = (TextView) findViewById(R.id.title_selection_cut);
        cutButton.setTextColor(context.getResources().getColor(R.color.select_black));
        copyButton = (TextView) findViewById(R.id.title_selection_copy);
        copyButton.setTextColor(context.getResources().getColor(R.color.select_black));
        deleteButton = (TextView) findViewById(R.id.title_selection_delete);
        deleteButton.setTextColor(context.getResources().getColor(R.color.select_black));
        pasteButton = (TextView) findViewById(R.id.title_selection_paste);
        pasteButton.setTextColor(context.getResources().getColor(R.color.select_black));
        pasteDivider = findViewById(R.id.book_main_title1_rightdivider3);
        // clickListener is a field initializer, which Java runs after super(...) returns and
        // before this body, so it is already set here.
        cancelButton.setOnClickListener(clickListener);
        cutButton.setOnClickListener(clickListener);
        copyButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        pasteButton.setOnClickListener(clickListener);

        // dismiss() dereferences blockView, so a bar built with a null view cannot be dismissed,
        // even though startSelectionActionMode tolerates null.
        this.blockView = blockView;
    }

    /**
     * Returns false without showing when there is no block view or no word is selected; otherwise
     * shows the bar at the show view's top-left corner and returns true.
     */
    public boolean startSelectionActionMode() {
        if (blockView == null || !blockView.isSelectWord()) {
            return false;
        }
        showAsPullUp(blockView.getShowView(), 0, 0);        
        // Consume touches outside the bar so they don't reach the popup.
        setTouchInterceptor(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Other actions return false and get the window's normal handling.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;
            }
        });
        return true;
    }

    public void stopSelectionActionMode() {
        dismiss();
    }

    /**
     * Every dismissal, including stopSelectionActionMode and taps on the buttons, cancels
     * selection mode before the window closes.
     */
    @Override
    public void dismiss() {
        blockView.cancelSelectionMode();
        super.dismiss();
    }

    /**
     * Refreshes paste visibility on each show because clipboard contents can change between shows;
     * positioning matches the parent's.
     */
    @Override
    public void showAsPullUp(View parent, int xOffset, int yOffset) {
        if (ClipBoardUtils.isHasPasteContent(context)) {
            pasteButton.setVisibility(View.VISIBLE);
            pasteDivider.setVisibility(View.VISIBLE);
        } else {
            pasteButton.setVisibility(View.GONE);
            pasteDivider.setVisibility(View.GONE);
        }
        
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        showAtLocation(parent, Gravity.TOP | Gravity.LEFT,
                xOffset + location[0], yOffset + location[1]);
    }

    /**
     * Ids not listed below fall through to the same cancel-and-dismiss steps.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final int viewId = v.getId();
            if (viewId == R.id.title_selection_copy) {
                blockView.copy(false);
            } else if (viewId == R.id.title_selection_cut) {
                blockView.cut();
            } else if (viewId == R.id.title_selection_cancel) {
                // Clear the selection while selection mode is switched on.
                blockView.setSelection(true);
                blockView.cancelSelected();
                blockView.setSelection(false);
            } else if (viewId == R.id.title_selection_delete) {
                blockView.deleteSelection();
            } else if (viewId == R.id.title_selection_paste) {
                blockView.paste();
            }

            // dismiss() calls cancelSelectionMode again, so each tap sends it to the view twice.
            blockView.cancelSelectionMode();
            TextBlockSelectionActionModeBar.this.dismiss();
        }
    };
}
