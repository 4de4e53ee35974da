/*
 * Stand-in for the handwriting engine's API (outside code): the stroke and point spans that make
 * up one recognized character, one span per segment.
 */
package com.elnovex.recognizer.latest;

public class InputRange {
    private final int[] startStrokes;
    private final int[] startPoints;
    private final int[] endStrokes;
    private final int[] endPoints;

    public InputRange(int[] startStrokes, int[] startPoints, int[] endStrokes, int[] endPoints) {
        this.startStrokes = startStrokes;
        this.startPoints = startPoints;
        this.endStrokes = endStrokes;
        this.endPoints = endPoints;
    }

    public int getStartStroke(int segment) {
        return startStrokes[segment];
    }

    public int getStartPoint(int segment) {
        return startPoints[segment];
    }

    public int getEndStroke(int segment) {
        return endStrokes[segment];
    }

    public int getEndPoint(int segment) {
        return endPoints[segment];
    }
}
