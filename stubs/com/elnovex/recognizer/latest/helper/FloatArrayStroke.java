/*
 * Stand-in for the handwriting engine's API (outside code): one stroke as x0, y0, x1, y1, ...
 */
package com.elnovex.recognizer.latest.helper;

public class FloatArrayStroke {
    private final float[] points;

    public FloatArrayStroke(float[] points) {
        this.points = points;
    }

    public float[] getPoints() {
        return points;
    }
}
