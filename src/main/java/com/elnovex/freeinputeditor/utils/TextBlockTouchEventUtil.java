/*
 * Turns the motion events of an ink browser view into gestures for a listener. Pen events are
 * handed over raw. Finger and side-key touches become clicks, long presses, incremental vertical
 * scrolls and a fling on release. Per-gesture state lives in a TouchEventParams that is filled on
 * down, updated on move and reset on up or cancel. A VelocityTracker sizes the fling, and a
 * delayed CheckForLongPress task on the main looper detects long presses by comparing touch
 * sequence numbers.
 */
package com.elnovex.freeinputeditor.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.elnovex.widget.InkBrowser;

public class TextBlockTouchEventUtil {

    private final static String tag = "TouchEventUtil";

    private  InkBrowser view;
    private TouchEventParams params;
    private Handler handler;
    private int touchSequence;
    private TouchEventUtil.TouchEventListener listener;

    private float lastY;
    /**
     * These thresholds are static, so each constructor call overwrites them with its own view's
     * scaled values for every instance.
     */
    private static int minFlingVelocity = 50;
    private static int maxFlingVelocity = 8000;
    private VelocityTracker velocityTracker;

    public TextBlockTouchEventUtil(InkBrowser view){
        if(view == null){
            Log.e(tag, "The param handle view is null!");
            return;
        }
        this.view = view;
        params = new TouchEventParams();
        handler = new Handler(Looper.getMainLooper());

        velocityTracker = VelocityTracker.obtain();
        ViewConfiguration configuration = ViewConfiguration.get(this.view.getContext());
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public boolean touch(MotionEvent event){
        boolean consumed = true;
        if(listener != null){
            int source = event.getSource();
            // Events without a source are pen input.
            if(source == InputDevice.SOURCE_UNKNOWN) {
                return listener.onPenTouch(event);
            }
        }else{
            // With no listener there is nobody to notify, so the event is reported as consumed and
            // nothing else happens.
            return consumed;
        }

        if (velocityTracker == null) {
            // The tracker is recycled at the end of each gesture, so a fresh one is obtained for
            // the next.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                view.requestFocus();
                params.down(event);
                if(params.isSideKeyDown()){
                    consumed = listener.onSideKeyTouch(event);
                }
                // Each down gets a new number, wrapping from 999 to 0, so a long-press check
                // posted for an earlier touch sees a different value and does nothing.
                touchSequence = (++touchSequence) % 1000;
                handler.postDelayed(new CheckForLongPress(), ViewConfiguration.getLongPressTimeout());

                lastY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                params.up(event);
                if(params.isSideKeyDown()){
                    consumed = listener.onSideKeyTouch(event);
                }

                // A release counts as a click only if the pointer never passed the move threshold
                // and no long press fired. The side key decides which click callback runs.
                if(!params.isLongClick() && !params.isMoved()){
                    if(params.isSideKeyDown()){
                        listener.onSideKeyClick(event);
                    }else{
                        listener.onFingerClick(event);
                    }
                }

                if(!params.isSideKeyDown()) {
                    // Velocity is in pixels per second, capped at the maximum fling speed. It is
                    // negated so an upward flick of -1200 becomes a fling of 1200, matching the
                    // sign used for scrolling.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        listener.onScrollFling(-velocityY);
                    }
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                params.reset();
                break;

            case MotionEvent.ACTION_MOVE:
                params.move(event);

                float y = event.getY();
                float dy = lastY - y;
                float viewY = view.getScrollY() + dy;
                // Stops the scroll from going above the top. With scrollY 5 and dy -20, viewY is
                // -15, so dy becomes -5.
                if(viewY < 0){
                    dy = -view.getScrollY();
                }
                if(!params.isSideKeyDown() && listener.onScrollBy(0, (int) dy)){
                    // If the scroll hit an edge (the listener returns true), earlier velocity samples
                    // are dropped, and the fling at up is measured from here.
                    velocityTracker.clear();
                }

                // A side-key drag is forwarded only after the move threshold is passed and while
                // the secondary button stays held.
                if(params.isMoved() && params.isSideKeyMove()){
                    consumed = listener.onSideKeyTouch(event);
                }
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                params.reset();
                break;
        }
        return consumed;
    }

    public void setTouchEventListener(TouchEventUtil.TouchEventListener listener){
        this.listener = listener;
    }


    public boolean isTouching(){
        return params.isTouching();
    }

    public interface TextBlockTouchEventListener {
        public boolean onPenTouch(MotionEvent v);
        public void onFingerClick(MotionEvent v);
        public void onSideKeyClick(MotionEvent v);
        public void onLongClick(float x, float y);
        public boolean onSideKeyTouch(MotionEvent v);
        public boolean onScrollBy(int dx, int dy);
        public void onScrollFling(int velocityY);
    }


    class CheckForLongPress implements Runnable{
        private int pressSequence;

        public CheckForLongPress(){
            initSequence();
        }

        @Override
        public void run() {
            // Fires only if the same touch is still down and has not moved. Setting longClick then
            // suppresses the click on release and stops further move tracking.
            if(!params.isMoved() && params.isTouching() && pressSequence == touchSequence) {
                params.setLongClick(true);
                if(listener != null){
                    listener.onLongClick(params.getDownX(), params.getDownY());
                }
            }
        }

        void initSequence() {
            pressSequence = touchSequence;
        }
    }
}
