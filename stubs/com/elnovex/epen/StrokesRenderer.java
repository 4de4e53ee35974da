/*
 * Stand-in for the pen ink SDK (outside code): draws one finished stroke in its colour and width.
 */
package com.elnovex.epen;

import android.graphics.Canvas;
import android.graphics.Paint;

public class StrokesRenderer {
    private final Strokes strokes;
    private final Paint paint;

    public StrokesRenderer(Strokes strokes, Paint paint) {
        this.strokes = strokes;
        this.paint = new Paint(paint);
    }

    public Strokes getData() {
        return strokes;
    }

    public void draw(Canvas canvas) {
        draw(canvas, strokes.getPoints(), paint);
    }

    public static void draw(Canvas canvas, float[] points, Paint paint) {
        if (points.length == 2) {
            canvas.drawPoint(points[0], points[1], paint);
        }
        for (int i = 2; i + 1 < points.length; i += 2) {
            canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
        }
    }
}
