/*
 * Shows a small floating paste button above the cursor of an editor text view and pastes into that
 * view when tapped. The button is one inflated TextView inside a horizontal LinearLayout, held in
 * a sub-panel PopupWindow. show() measures the container against the display and then places it
 * centered over the cursor, and updatePosition can reposition it while showing. The showing flag
 * makes repeated show and dismiss calls harmless, and show does nothing while the editor has a
 * selection.
 */
package com.elnovex.freeinputeditor.textblockcomponent;

import android.content.Context;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovex.freeinputeditor.R;
import com.elnovex.widget.InkBrowser;

public class TextBlockSideKeyActionPopup implements View.OnClickListener {
    private final Context context;
    private final PopupWindow popupWindow;

    private final ViewGroup container;
    private final TextView pasteButton;

    private boolean showing;

    private final TextView editor = null;

    public TextBlockSideKeyActionPopup(InkBrowser inkBrowser) {
        this.context = inkBrowser.getContext();
        popupWindow = new PopupWindow();
        popupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // One wrap-content params object is shared by the container and the button.
        ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        container = new LinearLayout(this.context);
        ((LinearLayout)container).setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(parms);
        container.setBackgroundResource(R.drawable.side_key_action_popup_paste_window);
        
        // Inflated without a parent, so the params are set explicitly just below.
        pasteButton = (TextView)inflater.inflate(R.layout.side_key_action_popup_text, null);
        pasteButton.setLayoutParams(parms);
        container.addView(pasteButton);
        pasteButton.setText(android.R.string.paste);
        pasteButton.setTextColor(context.getResources().getColor(R.color.symbol_normal_color));
        pasteButton.setOnClickListener(this);

        popupWindow.setContentView(container);
    }

    /**
     * Only the paste button is handled; a paste closes the popup, while any other view leaves it
     * open.
     */
    public void onClick(View view) {
        boolean handled = false;
        if (view == pasteButton) {
            editor.onTextContextMenuItem(android.R.id.paste);
            handled = true;
        }
        
        if (handled) {
            dismiss();
        }
    }

    public void show() {
        if (showing) {
            return;
        }

        if (editor.hasSelection()) {
            return;
        }

        showing = true;

        // Must come before updatePosition, which reads the container's measured width and height.
        measureContainer();

        updatePosition();
    }
    /**
     * Centers the popup on the cursor end and sets its bottom on the top of the cursor's line.
     * With window x 20, left padding 10, cursor x 100 and width 60, popupX is 20 + 10 + 100 - 30 =
     * 100.
     */
    public void updatePosition() {
        if (!showing) {
            return;
        }

        int end = editor.getSelectionEnd();
        Layout layout = editor.getLayout();
        int line = layout.getLineForOffset(end);
        float y = layout.getLineTop(line) - editor.getScrollY();
        float x = layout.getPrimaryHorizontal(end) - editor.getScrollX();

        int[] loc = new int[2];
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();

        editor.getLocationInWindow(loc);
        
        int popupX = loc[0] + editor.getPaddingLeft() + (int) x - width / 2;
        int popupY = loc[1] + editor.getPaddingTop() + (int) y - height;

        if (popupWindow.isShowing()) {
            popupWindow.update(popupX, popupY, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popupWindow.showAtLocation(editor, Gravity.NO_GRAVITY, popupX, popupY);
        }

        // When the cursor line is scrolled outside the editor's height the popup still moves, but
        // its content is hidden until a later update brings the line back.
        if (y < 0 || y > editor.getHeight()) {
            container.setVisibility(View.INVISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when not showing, so repeated calls are safe.
     */
    public void dismiss() {
        if (!showing) {
            return;
        }

        showing = false;

        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * AT_MOST with the display size lets the wrap-content container take its natural size, capped
     * at the screen dimensions.
     */
    private void measureContainer() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        container.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels,
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(
                dm.heightPixels, View.MeasureSpec.AT_MOST));
    }

}
