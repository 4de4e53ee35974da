/*
 * Runs a contextual action mode over a TextView that has a selection, offering select all, cut,
 * copy and, when the clipboard has content, paste. startSelectionActionMode starts the mode with
 * this object as its callback and then restyles the bar. The framework then calls
 * onCreateActionMode to fill the menu, onActionItemClicked to hand each chosen item to the
 * TextView's own context-menu handler, and onDestroyActionMode when the mode ends.
 * mSelectionActionMode holds the running mode and is cleared both by stopSelectionActionMode and
 * by the destroy callback, so a start while a mode is live is refused.
 */
package com.elnovex.freeinputeditor.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.R;
import com.android.internal.view.StandaloneActionMode;
import com.android.internal.widget.ActionBarContextView;
import com.elnovex.freeinputeditor.utils.ClipboardUtil;

import java.lang.reflect.Field;

public class SelectionActionModeBar implements ActionMode.Callback{

    private Context mContext;

    private ActionMode mSelectionActionMode;
    private TextView mView;

    /**
     * The ids reuse the platform's standard ones so that TextView.onTextContextMenuItem recognizes
     * and performs each action.
     */
    private static final int ID_SELECT_ALL = android.R.id.selectAll;
    private static final int ID_CUT = android.R.id.cut;
    private static final int ID_COPY = android.R.id.copy; 
    private static final int ID_PASTE = android.R.id.paste;

    public SelectionActionModeBar(Context context,TextView view){
        mContext = context;
        mView = view;
    }

    /**
     * Returns true only when a new mode was started; a missing view, no selection or an already
     * running mode yields false with no side effects.
     */
    public boolean startSelectionActionMode(){
        if(mView == null || !mView.hasSelection())return false;
        if(mSelectionActionMode != null)return false;

        // startActionMode may return null when the mode is refused, in which case the field stays
        // null and no styling is attempted.
        mSelectionActionMode = mView.startActionMode(this);
        if (mSelectionActionMode != null)
            customActionMode(mSelectionActionMode);
        return mSelectionActionMode != null;
    }

    /**
     * The field is cleared after finish even when no mode was running, so the call is harmless to
     * repeat.
     */
    public void stopSelectionActionMode(){
        if(mSelectionActionMode != null){
            mSelectionActionMode.finish();
        }
        mSelectionActionMode = null;
    }

    public boolean isSelectionActionMode(){
        return (mSelectionActionMode != null);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Icons for cut, copy and paste come from indices 0, 1 and 2 of this styled array, each
        // falling back to 0 (no icon) when unset; select all gets no icon.
        TypedArray a = mContext.obtainStyledAttributes(
                R.styleable.SelectionModeDrawables);
        menu.add(0, ID_SELECT_ALL, 0, 
                com.android.internal.R.string.selectAll)
                .setAlphabeticShortcut('a')
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS | 
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, ID_CUT, 0,
                com.android.internal.R.string.cut)
                .setIcon(a.getResourceId(0, 0))
                .setAlphabeticShortcut('x')
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS | 
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, ID_COPY, 0, 
                com.android.internal.R.string.copy)
                .setIcon(a.getResourceId(1, 0))
                .setAlphabeticShortcut('c')
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS | 
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Paste is offered only when the clipboard has content at the moment the menu is built,
        // since onPrepareActionMode leaves the menu unchanged.
        if(ClipboardUtil.hasContent(mContext)){
            menu.add(0, ID_PASTE, 0, 
                    com.android.internal.R.string.paste)
                    .setIcon(a.getResourceId(2, 0))
                    .setAlphabeticShortcut('v')
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS | 
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        a.recycle();

        // Returning false here would cancel the mode.
        return menu.hasVisibleItems() || mode.getCustomView() != null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // No per-show changes are made, so the menu stays as built in onCreateActionMode.
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The TextView performs the action itself; done reports whether it handled the id.
        boolean done = mView.onTextContextMenuItem(item.getItemId());
        if (done) {
            switch (item.getItemId()){
            // After a handled cut or copy the mode is ended, while select all and paste leave it
            // open.
            case ID_CUT:
            case ID_COPY:
                stopSelectionActionMode();
                break;
            default:
                break;
            }
        }
        return done;
    }

    // Styles the first text child of the action mode bar, reached through the hidden context view.
    private void customActionMode(ActionMode mode){
        // The mode's private context-view field is read by reflection; a missing field, access
        // failure or type mismatch is caught below and only printed, leaving the bar unstyled.
        try {
            Field f = StandaloneActionMode.class.getDeclaredField("mContextView");
            f.setAccessible(true);
            ActionBarContextView actionBar = (ActionBarContextView) f.get(mode);
            f.setAccessible(false);

            // The container is looked up by a fixed numeric id; a null or non-ViewGroup result
            // skips the styling.
            View view = actionBar.findViewById(16908680);

            if(view != null && view instanceof ViewGroup){
                ViewGroup group = (ViewGroup) view;
                // Children are scanned from last to first and the loop stops at the first TextView
                // met, so only the last TextView child in layout order is restyled.
                for(int i = group.getChildCount()-1;i >= 0;--i){
                    View child = group.getChildAt(i);
                    if(child != null && child instanceof TextView){
                        TextView menuItem = (TextView) child;
                        menuItem.setTextSize(18);
                        menuItem.setTextColor(mContext.getResources().getColor(
                                com.elnovex.freeinputeditor.R.color.select_black));
                        break;
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();  
        } catch (IllegalArgumentException e) {   
            e.printStackTrace();  
        } catch (IllegalAccessException e) {   
            e.printStackTrace();  
        } catch (ClassCastException e){
            e.printStackTrace(); 
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ending the mode collapses the selection to a cursor at its end and clears the field so a
        // new mode may start.
        Spannable text = (Spannable) mView.getText();
        Selection.setSelection(text, mView.getSelectionEnd());
        mSelectionActionMode = null;
    }
}
