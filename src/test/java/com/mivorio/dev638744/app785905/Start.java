/*
 * A JUnit test used as a launcher: it shows HomeActivity under Robolectric's native graphics and
 * draws the whole window into a bitmap saved as a PNG. It then walks the view tree from the decor
 * view and prints the text of every visible TextView.
 */
package com.mivorio.dev638744.app785905;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): launches the app's launcher screen under Robolectric, saves a
 * picture of it to target/home.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        // visible() attaches the window, so the decor view gets laid out with a real width and
        // height for the bitmap.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // Runs any tasks queued on the main looper, so posted layout and content updates land
        // before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target folder must exist
        // there.
        FileOutputStream out = new FileOutputStream("target/home.png");
        // PNG is lossless, so the quality argument 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/home.png; the screen shows:");
        printTexts(root);
    }

    static void printTexts(View view) {
        // A hidden or gone view stops the walk for its whole subtree, since children of a view
        // that isn't shown aren't shown either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; Buttons and other TextView subclasses print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
