/*
 * Wraps a PopupWindow around a layout inflated from a resource id, sized to wrap its content,
 * closable by touches outside it and drawn on a transparent background. Callers show it at a point
 * relative to an anchor view's screen position and wire click listeners to child views by id;
 * findViewById here searches the inflated content rather than the window.
 */
package com.elnovex.freeinputeditor.textblockcomponent;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class NotepadPopupWindow extends PopupWindow {

    protected Context context;
    
    protected View contentView;

    public static final int DROPDOWN_MENU_WIDTH = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    public static final int DROPDOWN_MENU_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;

    public NotepadPopupWindow(Context context, int layoutId) {
        super(context);
        this.context = context;

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent given, the layout root's own width and height params are not applied; the
        // window size set below governs instead.
        contentView = inflater.inflate(layoutId, null, false);
        
        setContentView(contentView);
        setWidth(DROPDOWN_MENU_WIDTH);
        setHeight(DROPDOWN_MENU_HEIGHT);

        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Offsets are added to the anchor's screen coordinates, so an anchor at (40, 300) with offsets
     * (0, -60) puts the popup's top-left corner at (40, 240).
     */
    public void showAsPullUp(View parent, int xOffset, int yOffset) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        showAtLocation(parent, Gravity.TOP | Gravity.LEFT,
                xOffset + location[0], yOffset + location[1]);
    }

    /**
     * Ids with no matching view in the content are skipped silently.
     */
    public void setListener(int[] ids, View.OnClickListener listener) {
        for (int id : ids) {
            View v = contentView.findViewById(id);
            if (null != v) {
                v.setOnClickListener(listener);
            }
        }
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }
}
