/*
 * Renders the main activity under Robolectric with native graphics on a 400x800 dp screen. It
 * first lets the main looper and background work run for a short while so that late results reach
 * the views. It then re-measures and lays out the decor view at its current size, prints the
 * visible text depth-first through print(), and draws the decor view into an ARGB bitmap saved as
 * PNG.
 */
package com.syrorex.welrofen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The start command (README): launches the app from the manifest's launcher activity, App as the
 *  Application, prints the main screen's visible text and writes target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds, each advancing the looper by 100 ms and sleeping 50 ms of real time, so
        // that background threads can post back before anything is printed.
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50); }
        View root = a.getWindow().getDecorView();
        // EXACTLY specs at the current size make layout pick up content that changed after setup
        // without changing the window size.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("== " + a.getTitle() + " ==");
        print(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG written: target/main-screen.png");
    }

    private static void print(View v) {
        // isShown also checks the ancestors, so a hidden view ends the walk for its whole subtree.
        if (!v.isShown()) return;
        // Only the selected item is printed, in brackets; the spinner's child views are not
        // walked.
        if (v instanceof Spinner) { // its selection
            Object s = ((Spinner) v).getSelectedItem();
            System.out.println("[" + s + "]");
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // EditTexts and Buttons are TextViews too. An empty text falls back to the hint, and
            // nothing is printed when both are empty.
            if (t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) System.out.println(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
