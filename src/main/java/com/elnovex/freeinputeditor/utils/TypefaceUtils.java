/*
 * Loads font files from a fixed folder in public external storage and caches each loaded Typeface
 * by its full path, so repeated requests reuse one instance. The named getters build that path
 * from a file name, and createFromFile does the loading and caching.
 */
package com.elnovex.freeinputeditor.utils;

import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Hashtable;

public class TypefaceUtils {

    private final static String tag = "TypefaceUtils";

    public static final File FONT_FOLDER = Environment.getExternalStoragePublicDirectory("Appfiles/Fonts");
	private static final String fontFolderPath = FONT_FOLDER.getPath() + File.separator;
    private static final String msyhFontFileName = "msyh.TTF";
    private static final String fzktFontFileName = "FZKT_GB18030.TTF";
    private static final String fzjlFontFileName = "FZJLJW.TTF";

    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    public static Typeface getDefaultTypeface(){
        // Always returns null, as does getTypefaceMSYH.
        return null;
    }

	public static Typeface getTypefaceMSYH() {
        return null;
    }

    public static Typeface getTypefaceFZKT() {
        return getTypeface(fzktFontFileName);
    }

    public static Typeface getTypefaceFZJL() {
        return getTypeface(fzjlFontFileName);
    }


    public static Typeface getTypeface(String fontFileName){
        return TypefaceUtils.createFromFile(fontFolderPath + fontFileName);
    }

    public static Typeface createFromFile(String fontFilePath){
        // Only successful loads are cached, so a missing or unreadable file is checked again on
        // every call and yields null each time.
        if(typefaceCache.get(fontFilePath) == null){
            Typeface typeface = null;
            try {
                File file = new File(fontFilePath);
                if(file.exists()){
                    typeface = Typeface.createFromFile(file);
                }
            }catch(Exception e){
                Log.e(tag, e.getMessage());
            }
            if(typeface != null){
                typefaceCache.put(fontFilePath, typeface);
            }else{
                Log.e(tag, "failed to create typeface, use the default typeface instead.");
                return null;
            }
        }
        return typefaceCache.get(fontFilePath);
    }

    public static boolean hasCreatedTypeFont(String fontFilePath){
        // True only after a load for this exact path string has succeeded.
        return typefaceCache.containsKey(fontFilePath);
    }
}
