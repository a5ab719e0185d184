/*
 * Robolectric tests of the trial and subscription logic in Monetization. Each test seeds the
 * monetization_prefs file or calls the Monetization setters, then checks the resulting UserState,
 * the reminder alarms held by the shadow AlarmManager, the notifications NotificationReceiver
 * posts, and whether the main screen starts UpgradeActivity. Reminder times are read back as whole
 * days or minutes after trial start, so the expected numbers stay fixed whatever the test clock
 * reads. Each test gets a fresh Robolectric application, so prefs, alarms and notifications never
 * carry over.
 */
package com.syrorex.welrofen.monetization;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.syrorex.welrofen.MainActivity;
import com.syrorex.welrofen.R;
import com.syrorex.welrofen.monetization.Monetization.PlayAccountState;
import com.syrorex.welrofen.monetization.Monetization.UserState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MonetizationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The scheduled alarms on this shadow are what reminders() reads and what the subscription
     * test expects to be emptied.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private ActivityController<MainActivity> main;

    /**
     * Only the activity from the last openMain call is torn down here, so the locked test destroys
     * its first main screen itself before opening another.
     */
    @After public void tearDown() { if (main != null) main.pause().stop().destroy(); }

    /**
     * The tests write the keys trialStartUtc, trialEndUtc and playAccountState straight into this
     * file to reach states without waiting. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences prefs() { return app.getSharedPreferences("monetization_prefs", 0); }

    /** Starts the main screen; returns the screens it started. */
    private List<String> openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs work the activity posted during setup, such as starting UpgradeActivity,
        // before the started-activity queue is drained.
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<>();
        // Draining the queue means later getNextStartedActivity calls see only what was started
        // afterwards. A null component is recorded as the text null.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(String.valueOf(i.getComponent()));
        return started;
    }

    /** Reminder action -> offset from trial start (wall clock), in the given unit. */
    private Map<String, Long> reminders(long unit) {
        long start = Monetization.getTrialStartUtc(app);
        Map<String, Long> m = new HashMap<>();
        // Keyed by action, so two alarms with the same action collapse into the last one read. The
        // default zone's offset at trial start is removed before dividing, and the result is
        // rounded to the nearest unit: with one day as the unit, a trigger at start plus that
        // offset plus 30 days gives 30.
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            m.put(shadowOf(a.operation).getSavedIntent().getAction(),
                    Math.round((a.triggerAtTime - start - TimeZone.getDefault().getOffset(start)) / (double) unit));
        return m;
    }

    private Notification fire(String action) {
        new NotificationReceiver().onReceive(app, new Intent(action));
        // Looks up the notification under the id Math.abs(action.hashCode()); null means the
        // receiver posted nothing under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Math.abs(action.hashCode()));
    }

    @Test public void firstMainScreenStartsTrialWhoseReminderNotifies() {
        // With empty prefs, the first main screen starts a 60-day trial and does not send the user
        // to the upgrade screen.
        assertFalse(openMain().toString().contains(UpgradeActivity.class.getName()));
        assertEquals(UserState.TRIAL_ACTIVE, Monetization.getUserState(app));
        assertEquals(60, Monetization.trialDaysLeft(app));
        // Firing the alarm sends its PendingIntent. The idle below delivers it, so the receiver
        // posts the 14-days-left notification whose tap opens UpgradeActivity.
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (NotificationReceiver.ACTION_ALERT_14.equals(shadowOf(a.operation).getSavedIntent().getAction())) alarms.fireAlarm(a);
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.trial_days_left_title, 14), shadowOf(n).getContentTitle());
        assertEquals(UpgradeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void lockedOrOnHoldOpensUpgradeWhereBillingAnswersUnpaid() {
        // A start and end 1 ms after the epoch put the trial long in the past, so the main screen
        // must redirect to UpgradeActivity.
        prefs().edit().putLong("trialStartUtc", 1L).putLong("trialEndUtc", 1L).apply();
        assertTrue(openMain().toString().contains(UpgradeActivity.class.getName()));
        UpgradeActivity u = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.trial_ended_title), ((TextView) u.findViewById(R.id.tvTitle)).getText().toString());
        // Under Robolectric, the monthly purchase ends in the billing-unavailable toast and leaves
        // the state at FREE_LOCKED.
        u.findViewById(R.id.btnMonthly).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(UserState.FREE_LOCKED, Monetization.getUserState(app));
        // The annual button is expected to open the store's subscription management page for this
        // product and package.
        u.findViewById(R.id.btnAnnual).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=welrofen_premium&package=com.syrorex.welrofen",
                shadowOf(app).getNextStartedActivity().getDataString());

        main.pause().stop().destroy();
        // Clearing prefs and calling init gives a running trial, so the redirect that follows can
        // come only from the HOLD account state.
        prefs().edit().clear().apply();
        Monetization.init(app);
        Monetization.setPlayAccountState(app, PlayAccountState.HOLD);
        assertTrue(openMain().toString().contains(UpgradeActivity.class.getName()));
    }

    /**
     * The asserted order: an expired trial gives FREE_LOCKED, GRACE lifts it, an active
     * subscription outranks GRACE, and HOLD outranks the subscription.
     */
    @Test public void stateFollowsPrecedence() {
        prefs().edit().putLong("trialEndUtc", 1L).apply();
        assertEquals(UserState.FREE_LOCKED, Monetization.getUserState(app));
        Monetization.setPlayAccountState(app, PlayAccountState.GRACE);
        assertEquals(UserState.GRACE, Monetization.getUserState(app));
        Monetization.setHasActivePlaySubscription(app, true);
        assertEquals(UserState.SUBSCRIBED_ACTIVE, Monetization.getUserState(app));
        Monetization.setPlayAccountState(app, PlayAccountState.HOLD);
        assertEquals(UserState.HOLD, Monetization.getUserState(app));
        // clear() also drops the subscription flag. A playAccountState that names no
        // PlayAccountState must not block a trial ending one second from now.
        prefs().edit().clear().putString("playAccountState", "bogus").putLong("trialEndUtc", Monetization.nowUtcMillis() + 1000).apply();
        assertEquals(UserState.TRIAL_ACTIVE, Monetization.getUserState(app));
    }

    @Test public void remindersFollowTrialAndStopOnSubscription() {
        Monetization.init(app);
        // The expected offsets from trial start are 30, 46, 53, 58 and 60 days. In a 60-day trial,
        // 46, 53 and 58 leave 14, 7 and 2 days, the counts in the receiver titles tested below.
        Map<String, Long> days = new HashMap<>();
        days.put(NotificationReceiver.ACTION_REMINDER_30, 30L);
        days.put(NotificationReceiver.ACTION_ALERT_14, 46L);
        days.put(NotificationReceiver.ACTION_REMINDER_75, 53L);
        days.put(NotificationReceiver.ACTION_REMINDER_85, 58L);
        days.put(NotificationReceiver.ACTION_EXPIRY_90, 60L);
        assertEquals(days, reminders(Monetization.daysToMs(1)));
        // Recomputing must leave the same offsets in place, not shift them.
        Monetization.recomputeSchedule(app);
        assertEquals(days, reminders(Monetization.daysToMs(1)));
        Monetization.setHasActivePlaySubscription(app, true);
        // Turning the subscription on must cancel every reminder.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void resumeLateInTrialArmsNoPassedReminder() {
        // A trial started 50 days ago has passed its day-30 and day-46 reminders, so opening the
        // main screen may arm only those at days 53, 58 and 60.
        long start = Monetization.nowUtcMillis() - Monetization.daysToMs(50);
        prefs().edit().putLong("trialStartUtc", start).putLong("trialEndUtc", start + Monetization.daysToMs(60)).apply();
        openMain();
        assertEquals(new HashSet<>(Arrays.asList(NotificationReceiver.ACTION_REMINDER_75,
                NotificationReceiver.ACTION_REMINDER_85, NotificationReceiver.ACTION_EXPIRY_90)),
                reminders(Monetization.daysToMs(1)).keySet());
    }

    @Test public void testAccelerationTurnsReminderDaysIntoMinutes() {
        Monetization.init(app);
        // Acceleration keeps the same offsets but counts them in minutes: expiry comes 60 minutes
        // and the 14-day alert 46 minutes after start.
        Monetization.enableTestAcceleration(app, true);
        Map<String, Long> minutes = reminders(60_000L);
        assertEquals(5, minutes.size());
        assertEquals(Long.valueOf(60), minutes.get(NotificationReceiver.ACTION_EXPIRY_90));
        assertEquals(Long.valueOf(46), minutes.get(NotificationReceiver.ACTION_ALERT_14));
        Monetization.enableTestAcceleration(app, false);
        assertEquals(Long.valueOf(60), reminders(Monetization.daysToMs(1)).get(NotificationReceiver.ACTION_EXPIRY_90));
    }

    @Test public void receiverShowsEachTrialActionUnlessSubscribed() {
        // Calls the receiver directly, with no alarm, to check the title each action posts.
        assertEquals(app.getString(R.string.trial_reminder_half_title), shadowOf(fire(NotificationReceiver.ACTION_REMINDER_30)).getContentTitle());
        assertEquals(app.getString(R.string.trial_days_left_title, 7), shadowOf(fire(NotificationReceiver.ACTION_REMINDER_75)).getContentTitle());
        assertEquals(app.getString(R.string.trial_days_left_title, 2), shadowOf(fire(NotificationReceiver.ACTION_REMINDER_85)).getContentTitle());
        assertEquals(app.getString(R.string.trial_ended_title), shadowOf(fire(NotificationReceiver.ACTION_EXPIRY_90)).getContentTitle());
        // REMINDER_60 posts nothing, and it is also absent from the schedule checked above.
        assertNull(fire(NotificationReceiver.ACTION_REMINDER_60));
        // Posting must have created the notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationReceiver.CHANNEL_ID));
        Monetization.setHasActivePlaySubscription(app, true);
        assertNull(fire(NotificationReceiver.ACTION_ALERT_14));
    }
}
