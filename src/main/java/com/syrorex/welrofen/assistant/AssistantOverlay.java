package com.syrorex.welrofen.assistant;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.view.WindowCallbackWrapper;

import com.syrorex.welrofen.R;

/**
 * Adds the floating voice button to every activity and intercepts the remote's
 * voice keys (KEYCODE_SEARCH / KEYCODE_VOICE_ASSIST). Registered as an
 * ActivityLifecycleCallbacks on the Application.
 */
public final class AssistantOverlay implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "maria_fab";

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new AssistantOverlay());
    }

    // The assistant is skipped on the subscription page and the media player.
    private static boolean skip(Activity a) {
        String cls = a.getClass().getName();
        // Matches by class-name suffix, so any activity whose name ends this way is skipped.
        return cls.endsWith("UpgradeActivity")
                || cls.endsWith("MediaPlayerActivity");
    }

    @Override public void onActivityCreated(Activity a, Bundle s) {
        if (skip(a)) return;
        // Intercept the voice key by wrapping this activity's window callback (dispatchKeyEvent).
        Window w = a.getWindow();
        Window.Callback orig = w.getCallback();
        // The instanceof check stops a second wrap if onActivityCreated runs again for the same
        // window. A null callback is left alone.
        if (orig != null && !(orig instanceof VoiceKeys)) w.setCallback(new VoiceKeys(orig, a));
    }

    @Override public void onActivityResumed(Activity a) {
        if (skip(a)) return;
        // Add one floating button to the activity's content view unless one (tagged TAG) is already there.
        View content = a.findViewById(android.R.id.content);
        // The content view is normally a FrameLayout. Any other type gets no button.
        if (!(content instanceof FrameLayout)) return;
        // onActivityResumed runs on every resume. The tag check keeps it to one button per
        // activity.
        if (content.findViewWithTag(TAG) != null) return;
        // dp converts to pixels. At density 2.0, 56 dp is 112 px.
        int size = dp(a, 56), margin = dp(a, 20);
        ImageButton fab = new ImageButton(a);
        fab.setTag(TAG);
        fab.setImageResource(android.R.drawable.ic_btn_speak_now);
        fab.setContentDescription(a.getString(R.string.assistant_fab));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColors(new int[]{0xFFFF4F7B, 0xFF6C7CFF});
        fab.setBackground(bg);
        fab.setElevation(dp(a, 6));
        // Focusable so the remote's D-pad can move to it and Select/D-pad-center click it.
        fab.setFocusable(true);
        fab.setOnClickListener(v -> VoiceAssistant.open(a, true));
        fab.setOnLongClickListener(v -> { VoiceAssistant.open(a, false); return true; });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size,
                Gravity.END | Gravity.BOTTOM);
        lp.setMargins(margin, margin, margin, margin);
        ((ViewGroup) content).addView(fab, lp);
    }

    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}

    private static int dp(Activity a, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                a.getResources().getDisplayMetrics());
    }

    /** Wraps the window callback so the TV-remote voice/assistant keys open VoiceAssistant. */
    static final class VoiceKeys extends WindowCallbackWrapper {
        private final Activity activity;
        VoiceKeys(Window.Callback wrapped, Activity a) { super(wrapped); this.activity = a; }

        @Override public boolean dispatchKeyEvent(KeyEvent e) {
            int code = e.getKeyCode();
            boolean voice = code == KeyEvent.KEYCODE_SEARCH
                    || code == KeyEvent.KEYCODE_VOICE_ASSIST;
            if (voice) {
                // Opens only on key-up, so holding the key down does not open the assistant
                // repeatedly.
                if (e.getAction() == KeyEvent.ACTION_UP) VoiceAssistant.open(activity, true);
                // Key-down is consumed as well, so the system does not also act on the voice key.
                return true; // consume key-down and up
            }
            // All other keys go to the wrapped callback unchanged.
            return super.dispatchKeyEvent(e);
        }
    }
}
