/*
 * Stand-in for the host note engine's clipboard helper (outside code), on the system clipboard.
 */
package com.elnovex.eink.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipBoardUtils {

    public static void copy(Context context, String text) {
        clipboard(context).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static boolean isHasPasteContent(Context context) {
        return clipboard(context).hasText();
    }

    public static String clipboardText(Context context) {
        return clipboard(context).getPrimaryClip().getItemAt(0).coerceToText(context).toString();
    }

    static ClipboardManager clipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
