/*
 * Stand-in for the handwriting engine's API (outside code): strokes accumulate until clear(); each
 * submit() recognizes them off the calling thread and reports onComplete with its session id.
 */
package com.elnovex.recognizer.latest;

import com.elnovex.recognizer.latest.helper.FloatArrayStroke;

public interface BackgroundRecognizer {
    void setEventListener(EventListener listener);

    void addStroke(FloatArrayStroke stroke);

    int submit();

    void clear();

    void dispose();
}
