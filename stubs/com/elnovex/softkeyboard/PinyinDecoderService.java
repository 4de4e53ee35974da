/*
 * Stand-in for the soft keyboard app's pinyin decoder service (outside code): its binder hands the
 * decoder calls on to Debian's libgooglepinyin0 through JNA.
 */
package com.elnovex.softkeyboard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PinyinDecoderService extends Service {
    /** Each prediction is a char16[kMaxPredictSize + 1] with kMaxPredictSize 7. */
    private static final int PREDICT_CHARS = 8;
    private static final int MAX_CANDIDATE_CHARS = 64;

    interface GooglePinyin extends Library {
        GooglePinyin LIB = Native.load("googlepinyin", GooglePinyin.class);

        boolean im_open_decoder(String sysDict, String usrDict);

        long im_search(byte[] spsBuf, long spsLen);

        Pointer im_get_candidate(long candId, short[] candStr, long maxLen);

        void im_reset_search();

        long im_get_predicts(short[] hisBuf, PointerByReference preBuf);
    }

    private final IPinyinDecoderService.Stub binder = new IPinyinDecoderService.Stub() {
        private final List<String> predicts = new ArrayList<String>();

        @Override
        public void imResetSearch() {
            synchronized (GooglePinyin.LIB) {
                GooglePinyin.LIB.im_reset_search();
            }
        }

        @Override
        public int imSearch(byte[] pyBuf, int pyLen) {
            synchronized (GooglePinyin.LIB) {
                return (int) GooglePinyin.LIB.im_search(pyBuf, pyLen);
            }
        }

        @Override
        public List<String> imGetChoiceList(int choicesStart, int choicesNum, int sentFixedLen) {
            List<String> choices = new ArrayList<String>();
            short[] buf = new short[MAX_CANDIDATE_CHARS];
            synchronized (GooglePinyin.LIB) {
                for (int i = choicesStart; i < choicesStart + choicesNum; i++) {
                    if (GooglePinyin.LIB.im_get_candidate(i, buf, buf.length) == null) {
                        break;
                    }
                    String choice = toString(buf, 0, buf.length);
                    choices.add(choice.substring(Math.min(sentFixedLen, choice.length())));
                }
            }
            return choices;
        }

        @Override
        public int imGetPredictsNum(String fixedStr) {
            short[] history = new short[fixedStr.length() + 1];
            for (int i = 0; i < fixedStr.length(); i++) {
                history[i] = (short) fixedStr.charAt(i);
            }
            PointerByReference buf = new PointerByReference();
            synchronized (GooglePinyin.LIB) {
                int num = (int) GooglePinyin.LIB.im_get_predicts(history, buf);
                predicts.clear();
                if (num > 0) {
                    short[] units = buf.getValue().getShortArray(0, num * PREDICT_CHARS);
                    for (int i = 0; i < num; i++) {
                        predicts.add(toString(units, i * PREDICT_CHARS, PREDICT_CHARS));
                    }
                }
                return num;
            }
        }

        @Override
        public List<String> imGetPredictList(int predictsStart, int predictsNum) {
            synchronized (GooglePinyin.LIB) {
                int end = Math.min(predicts.size(), predictsStart + predictsNum);
                return new ArrayList<String>(predicts.subList(Math.min(predictsStart, end), end));
            }
        }

        private String toString(short[] units, int start, int max) {
            StringBuilder text = new StringBuilder();
            for (int i = start; i < start + max && units[i] != 0; i++) {
                text.append((char) units[i]);
            }
            return text.toString();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        File userDict = new File(getFilesDir(), "usr_dict.dat");
        synchronized (GooglePinyin.LIB) {
            GooglePinyin.LIB.im_open_decoder(systemDictionary(), userDict.getAbsolutePath());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The dictionary sits under the machine's multiarch library folder. */
    static String systemDictionary() {
        File[] libs = new File("/usr/lib").listFiles();
        if (libs != null) {
            for (File lib : libs) {
                File dict = new File(lib, "googlepinyin/data/dict_pinyin.dat");
                if (dict.canRead()) {
                    return dict.getAbsolutePath();
                }
            }
        }
        return "/usr/lib/googlepinyin/data/dict_pinyin.dat";
    }
}
