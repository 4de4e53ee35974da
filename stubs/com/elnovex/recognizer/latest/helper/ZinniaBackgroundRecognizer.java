/*
 * Stand-in for the handwriting engine (outside code): classifies the strokes with Debian's zinnia
 * through JNA, on its own thread. A lone straight right-to-left stroke reads as the backspace
 * gesture "\b", and a lone stroke that goes down then left as the newline gesture "\n".
 */
package com.elnovex.recognizer.latest.helper;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.EventListener;
import com.elnovex.recognizer.latest.InputRange;
import com.elnovex.recognizer.latest.Result;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ZinniaBackgroundRecognizer implements BackgroundRecognizer {
    private static final int CANDIDATES = 10;
    private static final int BOX = 300;

    interface Zinnia extends Library {
        Zinnia LIB = Native.load("zinnia", Zinnia.class);

        Pointer zinnia_recognizer_new();

        int zinnia_recognizer_open(Pointer recognizer, String model);

        Pointer zinnia_recognizer_classify(Pointer recognizer, Pointer character, long nbest);

        void zinnia_recognizer_destroy(Pointer recognizer);

        Pointer zinnia_character_new();

        void zinnia_character_set_width(Pointer character, long width);

        void zinnia_character_set_height(Pointer character, long height);

        int zinnia_character_add(Pointer character, long id, int x, int y);

        void zinnia_character_destroy(Pointer character);

        long zinnia_result_size(Pointer result);

        String zinnia_result_value(Pointer result, long index);

        void zinnia_result_destroy(Pointer result);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<float[]> strokes = new ArrayList<float[]>();
    private final Pointer recognizer;
    private volatile EventListener listener;
    private int sessionId;

    ZinniaBackgroundRecognizer(String model) {
        recognizer = Zinnia.LIB.zinnia_recognizer_new();
        Zinnia.LIB.zinnia_recognizer_open(recognizer, model);
    }

    @Override
    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void addStroke(FloatArrayStroke stroke) {
        strokes.add(stroke.getPoints());
    }

    @Override
    public synchronized int submit() {
        final int id = ++sessionId;
        final List<float[]> input = new ArrayList<float[]>(strokes);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = new Result(classify(input), new InputRange[] {range(input)});
                EventListener l = listener;
                if (l != null) {
                    l.onComplete(id, result);
                }
            }
        });
        return id;
    }

    @Override
    public synchronized void clear() {
        strokes.clear();
    }

    @Override
    public void dispose() {
        listener = null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Zinnia.LIB.zinnia_recognizer_destroy(recognizer);
            }
        });
        executor.shutdown();
    }

    private static InputRange range(List<float[]> input) {
        int last = input.size() - 1;
        return new InputRange(new int[] {0}, new int[] {0}, new int[] {last},
                new int[] {input.get(last).length / 2 - 1});
    }

    private String[] classify(List<float[]> input) {
        String gesture = input.size() == 1 ? gesture(input.get(0)) : null;
        if (gesture != null) {
            return new String[] {gesture};
        }
        // The character is scaled to fit a square box with a margin, keeping its proportions.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] s : input) {
            for (int i = 0; i + 1 < s.length; i += 2) {
                minX = Math.min(minX, s[i]);
                maxX = Math.max(maxX, s[i]);
                minY = Math.min(minY, s[i + 1]);
                maxY = Math.max(maxY, s[i + 1]);
            }
        }
        float scale = 0.8f * BOX / Math.max(1f, Math.max(maxX - minX, maxY - minY));
        float offX = (BOX - (maxX - minX) * scale) / 2;
        float offY = (BOX - (maxY - minY) * scale) / 2;
        Pointer character = Zinnia.LIB.zinnia_character_new();
        Zinnia.LIB.zinnia_character_set_width(character, BOX);
        Zinnia.LIB.zinnia_character_set_height(character, BOX);
        for (int id = 0; id < input.size(); id++) {
            float[] s = input.get(id);
            for (int i = 0; i + 1 < s.length; i += 2) {
                Zinnia.LIB.zinnia_character_add(character, id, Math.round(offX + (s[i] - minX) * scale),
                        Math.round(offY + (s[i + 1] - minY) * scale));
            }
        }
        Pointer result = Zinnia.LIB.zinnia_recognizer_classify(recognizer, character, CANDIDATES);
        Zinnia.LIB.zinnia_character_destroy(character);
        if (result == null) {
            return new String[0];
        }
        String[] candidates = new String[(int) Zinnia.LIB.zinnia_result_size(result)];
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = Zinnia.LIB.zinnia_result_value(result, i);
        }
        Zinnia.LIB.zinnia_result_destroy(result);
        return candidates;
    }

    /** "\b", "\n" or null for one stroke given as x0, y0, x1, y1, ... */
    static String gesture(float[] s) {
        int n = s.length / 2;
        if (n < 2) {
            return null;
        }
        if (isLeg(s, 0, n - 1, -1, 0) && isStraight(s, n)) {
            return "\b";
        }
        // The corner of a down-then-left stroke is its lowest right point.
        int corner = 0;
        for (int i = 1; i < n; i++) {
            if (s[2 * i] + s[2 * i + 1] > s[2 * corner] + s[2 * corner + 1]) {
                corner = i;
            }
        }
        if (isLeg(s, 0, corner, 0, 1) && isLeg(s, corner, n - 1, -1, 0)) {
            float down = s[2 * corner + 1] - s[1];
            float left = s[2 * corner] - s[2 * n - 2];
            if (down > 0.25f * left && left > 0.25f * down) {
                return "\n";
            }
        }
        return null;
    }

    /** True when the move from point a to point b goes mostly the way (dx, dy) points. */
    private static boolean isLeg(float[] s, int a, int b, int dx, int dy) {
        float mx = s[2 * b] - s[2 * a];
        float my = s[2 * b + 1] - s[2 * a + 1];
        float along = mx * dx + my * dy;
        float across = Math.abs(mx * dy) + Math.abs(my * dx);
        return along > 20 && along > 2 * across;
    }

    private static boolean isStraight(float[] s, int n) {
        float dx = s[2 * n - 2] - s[0];
        float dy = s[2 * n - 1] - s[1];
        float length = (float) Math.hypot(dx, dy);
        for (int i = 1; i < n - 1; i++) {
            float distance = Math.abs((s[2 * i] - s[0]) * dy - (s[2 * i + 1] - s[1]) * dx) / length;
            if (distance > 0.15f * length) {
                return false;
            }
        }
        return true;
    }
}
