/*
 * Stand-in for the device's pen panel manager (outside code): only the side-key button state that
 * the project reads.
 */
package com.elnovex.penpanel;

import android.view.MotionEvent;

public class PenManager {
    /** Button state of a pen whose side key is held. */
    public static final int SELECTION_STATUS = MotionEvent.BUTTON_SECONDARY;
}
