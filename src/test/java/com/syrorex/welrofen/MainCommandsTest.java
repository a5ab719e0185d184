/*
 * Drives MainActivity's command paths under Robolectric: voice results, the video chat dialog, the
 * reminder bell, CommandRouter's text commands and RecommendationManager's click scores.
 * Activities are built through main, which grants permissions first and keeps the controller in
 * ctl so close can tear it down; tests that never call main leave ctl null. Started activities are
 * read one at a time from the application's queue with next. Each call consumes an intent, so a
 * null proves that nothing else was started.
 */
package com.syrorex.welrofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> ctl;

    /**
     * Permissions are granted before setup so the activity already has them while it is created.
     */
    private MainActivity main(String... perms) {
        shadowOf(app).grantPermissions(perms);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return ctl.get();
    }

    @After
    public void close() { if (ctl != null) ctl.pause().stop().destroy(); }

    private Intent next() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * Taps the voice button and checks that a speech recognizer was asked for. It then hands back
     * one recognized phrase, as if the user had spoken it.
     */
    private Intent speak(MainActivity a, String words) {
        a.findViewById(R.id.btnVoice).performClick();
        Intent rec = next();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getAction());
        shadowOf(a).receiveResult(rec, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words))));
        return rec;
    }

    @Test
    public void voiceResultRunsCommandElseFillsSearchBox() {
        MainActivity a = main(Manifest.permission.RECORD_AUDIO);
        EditText search = a.findViewById(R.id.etSearch);
        speak(a, "mute mic");
        assertTrue(ShadowToast.showedToast("Mic muted (demo)"));
        // A recognized command is run, not copied into the search box.
        assertEquals("", search.getText().toString());
        speak(a, "sports news");
        assertEquals("sports news", search.getText().toString());
    }

    private String joinVideoChat(MainActivity a, String name) {
        a.findViewById(R.id.btnVideoChat).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view is expected to hold the room name field as its first child.
        ViewGroup custom = d.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the started intent is read.
        ShadowLooper.idleMainLooper();
        return next().getDataString();
    }

    @Test
    public void videoChatJoinsNamedOrDefaultJitsiRoom() {
        MainActivity a = main();
        // The space in the room name comes out percent-encoded as %20.
        assertEquals("https://meet.jit.si/My%20Room", joinVideoChat(a, "My Room"));
        // The default room is this install's random one, also opened by "open video chat".
        String room = joinVideoChat(a, "  ");
        // Whitespace-only input counts as no name; the default room is the prefix followed by 32
        // hex digits.
        assertTrue(room, room.matches("https://meet\\.jit\\.si/WelroFen-[0-9a-f]{32}"));
        com.syrorex.welrofen.assistant.Agents.create().process(a, "open video chat");
        assertEquals(room, next().getDataString());
    }

    @Test
    public void bellOffCancelsTheReminderAlarm() {
        MainActivity a = main(Manifest.permission.POST_NOTIFICATIONS);
        AlarmManager am = a.getSystemService(AlarmManager.class);
        int before = shadowOf(am).getScheduledAlarms().size();
        View bell = a.findViewById(R.id.btnNotify);
        bell.performClick();
        // One tap schedules exactly one alarm, and the second tap removes it again.
        assertEquals(before + 1, shadowOf(am).getScheduledAlarms().size());
        bell.performClick();
        assertEquals(before, shadowOf(am).getScheduledAlarms().size());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.reminder_cancelled)));
    }

    @Test
    public void commandRouterRunsKnownCommandsOnly() {
        boolean[] toggled = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { toggled[0] = true; }
        }, new IntentFilter("ACTION_TOGGLE_LAYOUT"));
        // The command phrase is found inside a longer sentence.
        assertTrue(CommandRouter.handle(app, "Please switch layout"));
        // Local broadcasts are delivered through the main looper, so it must run before the
        // receiver's flag is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(toggled[0]);
        // Matching ignores case.
        assertTrue(CommandRouter.handle(app, "UNMUTE MIC"));
        assertEquals("Mic unmuted (demo)", ShadowToast.getTextOfLatestToast());
        assertTrue(CommandRouter.handle(app, "open ownsite.example/tv"));
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://ownsite.example/tv", web.getStringExtra("url"));
        // A play command with nothing after it, an unknown phrase and null are all declined. The
        // final null from next shows none of them started an activity.
        assertFalse(CommandRouter.handle(app, "play "));
        assertFalse(CommandRouter.handle(app, "weather today"));
        assertFalse(CommandRouter.handle(app, null));
        assertNull(next());
    }

    @Test
    public void recommendationScoreWeighsClicksByRecency() {
        String u = "https://ownsite.example/a";
        assertEquals(0.0, RecommendationManager.getScore(app, u), 0);
        RecommendationManager.recordClick(app, u);
        RecommendationManager.recordClick(app, u);
        // Right after two clicks, the score equals the plain click count.
        assertEquals(2.0, RecommendationManager.getScore(app, u), 0.001);
        SharedPreferences sp = app.getSharedPreferences("rec_v1", Context.MODE_PRIVATE);
        long last = sp.getLong("t_" + u, 0);
        // Moves the stored last-click time three days back; 86_400_000 ms is one day.
        sp.edit().putLong("t_" + u, last - 3 * 86_400_000L).commit();
        // Worked: 0.3 / e ≈ 0.110, so each click weighs about 0.810 and the two together about
        // 1.62, down from 2.0.
        assertEquals(2 * (0.7 + 0.3 / Math.E), RecommendationManager.getScore(app, u), 0.01);
        sp.edit().putLong("t_" + u, last + 86_400_000L).commit(); // clock went back
        // A last-click time in the future is scored as fresh, never above the click count.
        assertEquals(2.0, RecommendationManager.getScore(app, u), 0.001);
    }
}
