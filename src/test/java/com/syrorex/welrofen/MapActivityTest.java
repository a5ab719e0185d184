/*
 * Opens MapActivity the way the assistant's open map command does and checks its
 * ZoomableImageView. The world map drawable starts fitted to the view, a double tap zooms well
 * past that fit, and the button opens the maps web page with a VIEW intent.
 */
package com.syrorex.welrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;


import com.syrorex.welrofen.assistant.Agents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    @Test
    public void agentOpenMapShowsFittedWorldMapAndOpensMaps() {
        Application app = RuntimeEnvironment.getApplication();
        Agents.create().process(app, "open map");
        // Builds the activity from the intent the agent started, so the command's routing is part
        // of what gets tested.
        MapActivity a = Robolectric.buildActivity(MapActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ZoomableImageView map = a.findViewById(R.id.worldMap);
        Drawable d = map.getDrawable();
        assertEquals(R.drawable.map_world, shadowOf(d).getCreatedFromResId());
        // Fitted: the image fills the view's width or height.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        map.getImageMatrix().mapRect(r);
        // Mapping the drawable's bounds through the image matrix gives its size on screen. Fitted
        // means the larger of the width and height ratios is 1.
        assertEquals(1f, Math.max(r.width() / map.getWidth(), r.height() / map.getHeight()), 0.01f);
        // Double-tap zooms in well past the fit.
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point 100 ms apart, each a down followed by an up 10 ms later, form
        // the double tap.
        for (long at : new long[]{t, t + 100}) {
            map.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            map.onTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        map.getImageMatrix().mapRect(r);
        assertTrue(r.width() > 2 * map.getWidth());

        a.findViewById(R.id.btnOpenMaps).performClick();
        Intent maps = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://www.google.com/maps", maps.getDataString());
    }
}
