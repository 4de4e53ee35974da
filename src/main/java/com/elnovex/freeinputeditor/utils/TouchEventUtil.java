/*
 * Interprets the motion events of a TextView for a listener. Pen events are passed straight
 * through. Finger and side-key touches are turned into clicks, long presses, step-by-step vertical
 * scrolls and a release fling. A TouchEventParams tracks each gesture from down through move until
 * up or cancel resets it. A VelocityTracker gathers the finger events for the fling, and
 * CheckForLongPress, posted with a delay on the main looper, uses touch sequence numbers to
 * confirm a long press.
 */
package com.elnovex.freeinputeditor.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class TouchEventUtil {

    private final static String tag = "TouchEventUtil";

    private TextView textView;
    private TouchEventParams params;
    private Handler handler;
    private int touchSequence;
    private TouchEventListener listener;

    private float lastY;
    /**
     * Shared by all instances: the most recent constructor replaces them with the scaled values
     * from its view's configuration.
     */
    private static int minFlingVelocity = 50;
    private static int maxFlingVelocity = 8000;
    private VelocityTracker velocityTracker;

    public TouchEventUtil(TextView view){
        if(view == null){
            Log.e(tag, "The param handle view is null!");
            return;
        }
        this.textView = view;
        params = new TouchEventParams();
        handler = new Handler(Looper.getMainLooper());

        velocityTracker = VelocityTracker.obtain();
        ViewConfiguration configuration = ViewConfiguration.get(this.textView.getContext());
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
            // Without a listener the event is simply claimed as consumed and no gesture tracking
            // takes place.
            return consumed;
        }

        if (velocityTracker == null) {
            // After an up or cancel the tracker has been recycled and set to null, so the next
            // gesture obtains a new one here.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                textView.requestFocus();
                params.down(event);
                if(params.isSideKeyDown()){
                    consumed = listener.onSideKeyTouch(event);
                }
                // A fresh number for every down, counting 998, 999, 0, so a pending long-press
                // check from an older touch no longer matches.
                touchSequence = (++touchSequence) % 1000;
                handler.postDelayed(new CheckForLongPress(), ViewConfiguration.getLongPressTimeout());

                lastY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                params.up(event);
                if(params.isSideKeyDown()){
                    consumed = listener.onSideKeyTouch(event);
                }

                // Only a touch that stayed inside the move threshold and did not become a long
                // press is a click. The side key selects the side-key or finger callback.
                if(!params.isLongClick() && !params.isMoved()){
                    if(params.isSideKeyDown()){
                        listener.onSideKeyClick(event);
                    }else{
                        listener.onFingerClick(event);
                    }
                }

                if(!params.isSideKeyDown()) {
                    // Units are pixels per second, limited to the maximum fling speed. The sign is
                    // flipped so that a finger moving up at -900 yields a fling of 900, consistent
                    // with scrolling.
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
                float viewY = textView.getScrollY() + dy;
                // Keeps the scroll from passing the top. At scrollY 8 with dy -30, viewY is -22,
                // so dy is reduced to -8.
                if(viewY < 0){
                    dy = -textView.getScrollY();
                }
                if(!params.isSideKeyDown() && listener.onScrollBy(0, (int) dy)){
                    // The listener returns true when the scroll hit an edge. Old samples are then
                    // discarded, so a later fling uses only the movement after this point.
                    velocityTracker.clear();
                }

                // Side-key move events reach the listener only past the move threshold and while
                // the secondary button is still held.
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

    public void setTouchEventListener(TouchEventListener listener){
        this.listener = listener;
    }


    public boolean isTouching(){
        return params.isTouching();
    }

    public interface TouchEventListener{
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
            // Acts only while the same touch is still down and unmoved. Marking longClick then
            // prevents a click on release and ends move tracking.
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
