/*
 * Tracks at most one presentation display. start listens for display events on the main looper and
 * reports a presentation display that is already attached. onDisplayAdded reports a new one only
 * while none is shown, and onDisplayRemoved calls onGone only for the display that was reported.
 * stop unregisters and forgets the shown id without calling onGone.
 */
package com.syrorex.welrofen.projection;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

/** Reports when a presentation display (HDMI, wireless) is attached or removed. */
public class ExternalDisplayHelper implements DisplayManager.DisplayListener {
    public interface Callback {
        void onAvailable(Display display);
        void onGone();
    }

    private final DisplayManager dm;
    private final Callback callback;
    /** Id of the display reported by onAvailable, or -1. */
    private int shownId = -1;

    public ExternalDisplayHelper(Context ctx, Callback callback) {
        this.dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        this.callback = callback;
    }

    /** Starts listening and reports a presentation display that is already attached. */
    public void start() {
        // Events are delivered on the main looper, so callbacks reach Callback on the main thread.
        dm.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // Only the first presentation display is reported; the others are ignored.
        if (displays.length > 0) report(displays[0]);
    }

    public void stop() {
        dm.unregisterDisplayListener(this);
        shownId = -1;
    }

    private void report(Display d) {
        shownId = d.getDisplayId();
        callback.onAvailable(d);
    }

    @Override public void onDisplayAdded(int displayId) {
        Display d = dm.getDisplay(displayId);
        // getDisplay can return null when the display has already gone. Only displays flagged as
        // presentation displays are reported.
        if (shownId == -1 && d != null && (d.getFlags() & Display.FLAG_PRESENTATION) != 0) report(d);
    }

    @Override public void onDisplayRemoved(int displayId) {
        if (displayId != shownId) return;
        shownId = -1;
        callback.onGone();
    }

    /**
     * Changes to a display, including the shown one, are ignored.
     */
    @Override public void onDisplayChanged(int displayId) {}
}
