/*
 * Stand-in for the handwriting engine's API (outside code): candidates best first, and the input
 * ranges of the characters they were read from.
 */
package com.elnovex.recognizer.latest;

public class Result {
    private final String[] candidates;
    private final InputRange[] ranges;

    public Result(String[] candidates, InputRange[] ranges) {
        this.candidates = candidates;
        this.ranges = ranges;
    }

    public String[] getSentenceCandidates() {
        return candidates;
    }

    public InputRange[] splitStrokesByCharacters() {
        return ranges;
    }
}
