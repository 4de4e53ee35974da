package com.elnovex.freeinputeditor.utils;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.elnovex.epen.Strokes;
import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.EventListener;
import com.elnovex.recognizer.latest.InputRange;
import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.helper.FloatArrayStroke;
import com.elnovex.recognizer.latest.helper.RecognizerImplementations;

import java.io.IOException;

/**
 * Wraps a remote background recognizer. Each stroke is submitted as its own session, and results
 * are posted back to the thread that constructed this object.
 */
public class Recognizer {
    /**The invalid session id.*/
    public static final int INVALID_SESSION_ID = -1;
    /**The recognition remote service.*/
    private RecognizerFactory factory;
    /**The recognition engine instance.*/
    private BackgroundRecognizer backgroundRecognizer;
    /**The handler dispatches recognition results.*/
    private Handler handler;
    /**The callback for receiving recognition results.*/
    private Callback callback;
    /**Application Context.*/
    private Context context;

    /**
     * Constructs a recognizer instance.
     * @param context The application context.
     */
    public Recognizer(Context context) {
        this.context = context;
        try {
            // Install or create failures are only logged. backgroundRecognizer then stays null, so
            // addStroke returns INVALID_SESSION_ID and clear does nothing.
            factory = RecognizerImplementations.getRemoteImplementation();
            factory.installEngine(context);
            backgroundRecognizer = factory.createBackgroundRecognizer();
            backgroundRecognizer.setEventListener(new EventListener() {
                @Override
                public void onComplete(int sessionId, Result result) {
                    // Results are not handled here. dispatchResult re-posts them to the handler's
                    // thread before the callback is touched.
                    dispatchResult(sessionId, result);
                }
                @Override
                public void onCancel(int sessionId) {
                } 
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The handler binds to the constructing thread's Looper. That thread must have a Looper,
        // and every callback runs on it.
        handler = new Handler(); 
    }

    /**
     * Dispatches a recognition result.
     * @param sessionId The session id.
     * @param result The recognition result data structure.
     */
    private void dispatchResult(final int sessionId, final Result result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The four arrays below are parallel: index i describes the stroke and point span
                // of the i-th character.
                InputRange[] inputRanges = result.splitStrokesByCharacters();
                int[] startStrokes = getStartStrokes(inputRanges);
                int[] endStrokes = getEndStrokes(inputRanges);
                int[] startPoints = getStartPoints(inputRanges);
                int[] endPoints = getEndPoints(inputRanges);
                // The callback is the one from the most recent addStroke, so results of earlier
                // sessions also go to it. segment always arrives before charCandidate.
                callback.segment(sessionId,
                        startStrokes, endStrokes, startPoints, endPoints);
                callback.charCandidate(sessionId, result.getSentenceCandidates());
            }
        });
    }

    /**
     * Gets character start stroke index array from a input range array.
     * @param inputRanges The input range array.
     * @return The start stroke index array.
     */
    private int[] getStartStrokes(InputRange[] inputRanges) {
        int[] startStrokes = new int[inputRanges.length];
        for (int i = 0; i < startStrokes.length; i++) {
            startStrokes[i] = inputRanges[i].getStartStroke(0);
        }
        return startStrokes;
    }

    /**
     * Gets character end stroke index array from a input range array.
     * @param inputRanges The input range array.
     * @return The end stroke index array.
     */
    private int[] getEndStrokes(InputRange[] inputRanges) {
        int[] endStrokes = new int[inputRanges.length];
        for (int i = 0; i < endStrokes.length; i++) {
            endStrokes[i] = inputRanges[i].getEndStroke(0);
        }
        return endStrokes;
    }

    /**
     * Gets character start point array from a input range array.
     * @param inputRanges The input range array.
     * @return The start point array.
     */
    private int[] getStartPoints(InputRange[] inputRanges) {
        int[] startPoints = new int[inputRanges.length];
        for (int i = 0; i < startPoints.length; i++) {
            startPoints[i] = inputRanges[i].getStartPoint(0);
        }
        return startPoints;
    }

    /**
     * Gets character end point array from a input range array.
     * @param inputRanges The input range array.
     * @return The end point array.
     */
    private int[] getEndPoints(InputRange[] inputRanges) {
        int[] endPoints = new int[inputRanges.length];
        for (int i = 0; i < endPoints.length; i++) {
            endPoints[i] = inputRanges[i].getEndPoint(0);
        }
        return endPoints;
    }
    
    /**
     * Clears the recognition engine input data.
     */
    public void clear() {
        if (backgroundRecognizer != null) {
            backgroundRecognizer.clear();
        }
    }

    /**
     * Adds a stroke data and submit it to the engine.
     * @param strokes The input trace.
     * @param callback The callback to receive the recognition result.
     * @return The session id.
     */
    public int addStroke(Strokes strokes, Callback callback) {
        if (backgroundRecognizer != null) {
            // A single callback field serves all pending sessions, and each submit replaces it.
            this.callback = callback;
            backgroundRecognizer.addStroke(
                    new FloatArrayStroke(strokes.getPoints()));
            // Every added stroke triggers a new submission. The returned id tags the results that
            // are posted later.
            return backgroundRecognizer.submit();
        }
        return INVALID_SESSION_ID;
    }

    /**
     * Disposes the recognition engine and releases it's resources.
     */
    public void dispose() {
        // The recognizer is disposed before the engine is uninstalled. Nulling both makes a second
        // dispose a no-op and makes addStroke return INVALID_SESSION_ID.
        if (backgroundRecognizer != null) {
            backgroundRecognizer.dispose();
            backgroundRecognizer = null;
        }
        if (factory != null) {
            factory.uninstallEngine(context);
            factory = null;
        }
    }
    
    /**
     * The interface receives recognition results.
     */
    public interface Callback {
        /**
         * Receives character segmentation result.
         * @param sessionId The session Id.
         * @param startStroke The start stroke index array of characters.
         * @param endStroke The end stroke index array of characters.
         * @param startPoint The start point index array of characters.
         * @param endPoint The end point index array of characters.
         */
        public void segment(int sessionId,
                int[] startStroke, int[] endStroke,
                int[] startPoint, int[] endPoint);
        /**
         * Receives character recognition result.
         * @param sessionId The session Id.
         * @param choice The recognition result choices array.
         */
        public void charCandidate(int sessionId,
                String[] choice);
    }
}
