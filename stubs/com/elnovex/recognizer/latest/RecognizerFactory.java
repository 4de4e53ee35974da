/*
 * Stand-in for the handwriting engine's API (outside code): installs the engine and creates
 * recognizers. RecognizerImplementations gives the one backed by Debian's zinnia.
 */
package com.elnovex.recognizer.latest;

import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

public interface RecognizerFactory {
    void installEngine(Context context) throws IOException;

    BackgroundRecognizer createBackgroundRecognizer() throws RemoteException;

    void uninstallEngine(Context context);
}
