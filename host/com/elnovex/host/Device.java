package com.elnovex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.elnovex.freeinputeditor.utils.TypefaceUtils;
import com.elnovex.softkeyboard.PinyinDecoderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device's part under Robolectric (the host): what the device gives the program before it
 * starts, namely the soft keyboard app's pinyin decoder service and the font files on external
 * storage; and drawing a window into a PNG.
 */
public class Device {
    public static final ComponentName DECODER = new ComponentName("com.elnovex.softkeyboard",
            "com.elnovex.softkeyboard.PinyinDecoderService");
    public static final String[] FONTS = {"FZKT_GB18030.TTF", "FZJLJW.TTF"};

    public static void prepare() throws IOException {
        PinyinDecoderService decoder = Robolectric.setupService(PinyinDecoderService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(DECODER,
                decoder.onBind(new Intent().setComponent(DECODER)));
        TypefaceUtils.FONT_FOLDER.mkdirs();
        for (String font : FONTS) {
            Files.copy(new File("stubs/fonts", font).toPath(), new File(TypefaceUtils.FONT_FOLDER, font).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Creates, shows and focuses the activity's window, as the device does for a started app. */
    public static <T extends Activity> T launch(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window, as laid out, into a PNG file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
