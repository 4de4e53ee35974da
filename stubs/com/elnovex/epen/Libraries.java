/*
 * Stand-in for the pen ink SDK's native library loader (outside code). The stand-in ink code is
 * plain Java, so there is nothing to load.
 */
package com.elnovex.epen;

import android.content.Context;

public class Libraries {

    public static void install(Context context) {
    }
}
