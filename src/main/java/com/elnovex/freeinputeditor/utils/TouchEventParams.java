/*
 * Holds the state of one touch gesture. down records the start point and whether the pen side key
 * is pressed. move marks the gesture as moved once it leaves a 10-pixel range on either axis, and
 * tracks whether the side key stays held. up ends the touch, and reset clears everything for the
 * next gesture.
 */
package com.elnovex.freeinputeditor.utils;

import android.view.MotionEvent;

import com.elnovex.penpanel.PenManager;

public class TouchEventParams {

    private float downX;
    private float downY;
    private boolean moved;
    private boolean sideKeyDown;
    private boolean sideKeyMove;
    private boolean touching;
    private boolean longClick;

    public void down(MotionEvent event){
        downX = event.getX();
        downY = event.getY();
        // The side key counts as down only when the button state equals
        // PenManager.SELECTION_STATUS exactly.
        sideKeyDown = event.getButtonState() == PenManager.SELECTION_STATUS;
        sideKeyMove = sideKeyDown;
        touching = true;
    }

    public void move(MotionEvent event){
        if(longClick){
            return;
        }
        if (moved) {
            if(sideKeyMove){
                // Once moved, the side-key drag lasts only while the secondary button bit stays
                // set; after it clears it never turns back on.
                sideKeyMove = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY ) == MotionEvent.BUTTON_SECONDARY;
            }
            return;
        }

        // A down at (100, 100) followed by a move to (105, 111) gives a vertical distance of 11,
        // which marks the gesture as moved.
        if(Math.abs(event.getY() - downY) > 10f || Math.abs(event.getX() - downX) > 10f){
            moved = true;
            if(sideKeyMove){
                sideKeyMove = event.getButtonState() == PenManager.SELECTION_STATUS;
            }
        }
    }

    public void up(MotionEvent event){
        touching = false;
    }

    public void reset(){
        downX = 0;
        downY = 0;
        sideKeyDown = false;
        sideKeyMove = false;
        moved = false;
        longClick = false;
        touching = false;
    }

    public void setLongClick(boolean longClick){
        this.longClick = longClick;
    }

    public float getDownX(){
        return downX;
    }

    public float getDownY(){
        return downY;
    }

    public boolean isSideKeyDown(){
        return sideKeyDown;
    }

    public boolean isSideKeyMove(){
        return sideKeyMove;
    }

    public boolean isMoved(){
        return moved;
    }

    public boolean isLongClick(){
        return longClick;
    }

    public boolean isTouching(){
        return touching;
    }
}
