/*
 * Stand-in for the maker's logging helper (outside code): hands on to android.util.Log.
 */
package com.elnovex.utils.latest;

public class Log {

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
