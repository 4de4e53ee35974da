/*
 * Stand-in for the handwriting engine's API (outside code): the engine here is Debian's zinnia
 * (libzinnia0) with the tegaki simplified-Chinese model (tegaki-zinnia-simplified-chinese).
 */
package com.elnovex.recognizer.latest.helper;

import android.content.Context;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.RecognizerFactory;

import java.io.File;
import java.io.IOException;

public class RecognizerImplementations {
    public static final String MODEL = "/usr/share/tegaki/models/zinnia/handwriting-zh_CN.model";

    public static RecognizerFactory getRemoteImplementation() {
        return new RecognizerFactory() {
            @Override
            public void installEngine(Context context) throws IOException {
                if (!new File(MODEL).canRead()) {
                    throw new IOException("zinnia model not found: " + MODEL);
                }
            }

            @Override
            public BackgroundRecognizer createBackgroundRecognizer() {
                return new ZinniaBackgroundRecognizer(MODEL);
            }

            @Override
            public void uninstallEngine(Context context) {
            }
        };
    }
}
