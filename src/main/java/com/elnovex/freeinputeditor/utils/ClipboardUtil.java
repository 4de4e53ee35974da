package com.elnovex.freeinputeditor.utils;

import android.content.ClipboardManager;
import android.content.Context;

/**
 * System clipboard helpers.
 */
public class ClipboardUtil {

    /**
     * True when the system clipboard holds text.
     */
    public static boolean hasContent(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard != null && clipboard.hasText();
    }
}
