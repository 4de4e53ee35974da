package com.elnovex.freeinputeditor.utils;

import android.view.MotionEvent;

import com.elnovex.penpanel.PenManager;

/**
 * Pen button state helpers.
 */
public class PenUtil {

    /**
     * True while the pen's side key (PenManager.SELECTION_STATUS) is held.
     */
    public static boolean isShiftDown(MotionEvent event) {
        return (event.getButtonState() & PenManager.SELECTION_STATUS) == PenManager.SELECTION_STATUS;
    }
}
