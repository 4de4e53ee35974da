/*
 * Stand-in for the pen ink SDK (outside code): the handwriting callbacks of a ScrawlDrawable.
 */
package com.elnovex.epen.scrawl;

import android.view.MotionEvent;

import com.elnovex.epen.StrokesRenderer;

public class Scrawl {

    public interface HandwritingEventListener {
        int onStrokeStart(MotionEvent event);

        int onPenMove(MotionEvent event);

        int onStrokeEnd(StrokesRenderer renderer);
    }

    public static abstract class AbstractHandwritingEventListener implements HandwritingEventListener {
        @Override
        public int onStrokeStart(MotionEvent event) {
            return 0;
        }

        @Override
        public int onPenMove(MotionEvent event) {
            return 0;
        }

        @Override
        public int onStrokeEnd(StrokesRenderer renderer) {
            return 0;
        }
    }
}
