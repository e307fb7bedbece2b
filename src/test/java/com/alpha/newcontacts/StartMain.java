/*
 * Renders Main's decor view into an ARGB_8888 bitmap sized to the laid-out window. NATIVE graphics
 * mode makes Robolectric's Canvas draw real pixels. The test has no assertions: it fails only if
 * rendering or writing the file throws, for example when the target directory does not exist.
 */
package com.alpha.newcontacts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Launches Main under Robolectric and writes a picture of its screen to target/main.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {
    @Test
    public void start() throws Exception {
        View screen = Robolectric.buildActivity(Main.class).setup().get().getWindow().getDecorView();
        // The size comes from the layout done by setup. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/main.png");
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
