/*
 * Stand-in for the handwriting engine's API (outside code).
 */
package com.elnovex.recognizer.latest;

public interface EventListener {
    void onComplete(int sessionId, Result result);

    void onCancel(int sessionId);
}
