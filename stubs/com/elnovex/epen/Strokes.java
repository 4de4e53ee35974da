/*
 * Stand-in for the pen ink SDK (outside code): the points of one pen stroke.
 */
package com.elnovex.epen;

import java.util.Arrays;

public class Strokes {
    private float[] points = new float[16];
    private int size;

    public void addPoint(float x, float y) {
        if (size + 2 > points.length) {
            points = Arrays.copyOf(points, points.length * 2);
        }
        points[size++] = x;
        points[size++] = y;
    }

    /** The stroke's points as x0, y0, x1, y1, ... */
    public float[] getPoints() {
        return Arrays.copyOf(points, size);
    }
}
