/*
 * Stand-in for the pen ink SDK (outside code): turns the touch events it is given into strokes,
 * reports them to its listener and shows their ink until clear().
 */
package com.elnovex.epen.scrawl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesRenderer;

import java.util.ArrayList;
import java.util.List;

public class ScrawlDrawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<StrokesRenderer> renderers = new ArrayList<StrokesRenderer>();
    private Strokes current;
    private Scrawl.HandwritingEventListener listener;

    private final Drawable drawable = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            for (StrokesRenderer renderer : renderers) {
                renderer.draw(canvas);
            }
            if (current != null) {
                StrokesRenderer.draw(canvas, current.getPoints(), paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    /** The stand-in draws every stroke the same way, so the two options are not used. */
    public ScrawlDrawable(Context context, boolean option, int mode) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setHandwritingEventListener(Scrawl.HandwritingEventListener listener) {
        this.listener = listener;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setSizeChanged(int width, int height) {
        drawable.setBounds(0, 0, width, height);
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            current = new Strokes();
            current.addPoint(event.getX(), event.getY());
            if (listener != null) {
                listener.onStrokeStart(event);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (current == null) {
                return false;
            }
            for (int h = 0; h < event.getHistorySize(); h++) {
                current.addPoint(event.getHistoricalX(h), event.getHistoricalY(h));
            }
            current.addPoint(event.getX(), event.getY());
            if (listener != null) {
                listener.onPenMove(event);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (current == null) {
                return false;
            }
            current.addPoint(event.getX(), event.getY());
            StrokesRenderer renderer = new StrokesRenderer(current, paint);
            renderers.add(renderer);
            current = null;
            // A listener that takes the stroke as a click (it returns 1) leaves no ink.
            if (listener != null && listener.onStrokeEnd(renderer) == 1) {
                renderers.remove(renderer);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            current = null;
            break;
        }
        drawable.invalidateSelf();
        return true;
    }

    /** Removes the finished strokes' ink; a stroke still being written goes on. */
    public void clear() {
        renderers.clear();
        drawable.invalidateSelf();
    }

    public void dispose() {
        clear();
        current = null;
        listener = null;
    }
}
