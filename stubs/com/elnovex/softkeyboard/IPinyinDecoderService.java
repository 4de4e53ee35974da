/*
 * Stand-in for the soft keyboard app's pinyin decoder interface (outside code), shaped as its AIDL
 * interface: Stub is the service side, and asInterface gives the caller the local binder's
 * interface (the stand-in service runs in the caller's process).
 */
package com.elnovex.softkeyboard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IPinyinDecoderService extends IInterface {
    void imResetSearch() throws RemoteException;

    int imSearch(byte[] pyBuf, int pyLen) throws RemoteException;

    List<String> imGetChoiceList(int choicesStart, int choicesNum, int sentFixedLen) throws RemoteException;

    int imGetPredictsNum(String fixedStr) throws RemoteException;

    List<String> imGetPredictList(int predictsStart, int predictsNum) throws RemoteException;

    abstract class Stub extends Binder implements IPinyinDecoderService {
        private static final String DESCRIPTOR = "com.elnovex.softkeyboard.IPinyinDecoderService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPinyinDecoderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IPinyinDecoderService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
