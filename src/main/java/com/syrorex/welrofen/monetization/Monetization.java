package com.syrorex.welrofen.monetization;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Maria TV monetization + trial management.
 */
public final class Monetization {
    private static final String TAG = "Monetization";
    private static final String PREF = "monetization_prefs";

    // SharedPreferences keys
    private static final String K_TRIAL_START_UTC = "trialStartUtc";
    private static final String K_TRIAL_END_UTC   = "trialEndUtc";
    private static final String K_HAS_SUB         = "hasActivePlaySubscription";
    private static final String K_PLAY_STATE      = "playAccountState";
    private static final String K_TEST_ACCEL      = "testAcceleration";

    /**
     * The reminder offsets in scheduleAllReminders and the counts in NotificationReceiver are
     * fixed numbers and do not follow this value.
     */
    public static final int TRIAL_DAYS = 60;

    public static final String SKU_MONTHLY = "welrofen_premium";

    public enum PlayAccountState { NONE, GRACE, HOLD }

    public enum UserState {
        TRIAL_ACTIVE,
        SUBSCRIBED_ACTIVE,
        FREE_LOCKED,
        GRACE,
        HOLD
    }

    private Monetization() {}

    /** Utility: convert whole days to milliseconds (explicit, avoids ambiguity). */
    public static long daysToMs(int days) {
        // The cast comes before the multiply to avoid int overflow: 60 days is 5,184,000,000 ms,
        // above Integer.MAX_VALUE.
        return ((long) days) * 86_400_000L;
    }

    /** Init: start trial on first run; compute end date and schedule all reminders. */
    public static void init(Context ctx) {
        SharedPreferences sp = prefs(ctx);

        // The trial starts only once, keyed on whether the start key exists; wiping the
        // preferences starts a new trial.
        if (!sp.contains(K_TRIAL_START_UTC)) {
            long start = nowUtcMillis();
            long end   = start + daysToMs(TRIAL_DAYS);
            sp.edit()
              .putLong(K_TRIAL_START_UTC, start)
              .putLong(K_TRIAL_END_UTC, end)
              .apply();
            // Analytics: trial started
            Analytics.log("trial_started", null);
            scheduleAllReminders(ctx);
        }
    }

    // -------------------- Public state accessors --------------------

    public static long getTrialStartUtc(Context ctx) {
        // Returns 0 before init has run; scheduleAllReminders treats 0 as "no trial".
        return prefs(ctx).getLong(K_TRIAL_START_UTC, 0L);
    }
    public static long getTrialEndUtc(Context ctx) {
        // Returns 0 before init, so getUserState reports FREE_LOCKED and trialDaysLeft returns 0.
        return prefs(ctx).getLong(K_TRIAL_END_UTC, 0L);
    }

    public static boolean hasActivePlaySubscription(Context ctx) {
        return prefs(ctx).getBoolean(K_HAS_SUB, false);
    }

    /** Set subscription state and cancel reminders if subscribed. */
    public static void setHasActivePlaySubscription(Context ctx, boolean value) {
        prefs(ctx).edit().putBoolean(K_HAS_SUB, value).apply();
        // Setting false does not re-arm reminders; call recomputeSchedule for that.
        if (value) cancelAllReminders(ctx);
    }

    public static void setPlayAccountState(Context ctx, PlayAccountState s) {
        prefs(ctx).edit().putString(K_PLAY_STATE, s.name()).apply();
    }
    public static PlayAccountState getPlayAccountState(Context ctx) {
        String n = prefs(ctx).getString(K_PLAY_STATE, PlayAccountState.NONE.name());
        // An unknown or corrupt stored name falls back to NONE instead of throwing.
        try { return PlayAccountState.valueOf(n); }
        catch (Throwable ignore) { return PlayAccountState.NONE; }
    }

    /** Compute the current user state. */
    public static UserState getUserState(Context ctx) {
        // Precedence: HOLD beats an active subscription, which beats GRACE; only then is the trial
        // window checked, with the end time inclusive.
        PlayAccountState play = getPlayAccountState(ctx);
        if (play == PlayAccountState.HOLD) return UserState.HOLD;
        if (hasActivePlaySubscription(ctx)) return UserState.SUBSCRIBED_ACTIVE;
        if (play == PlayAccountState.GRACE) return UserState.GRACE;

        long now = nowUtcMillis();
        if (now <= getTrialEndUtc(ctx)) return UserState.TRIAL_ACTIVE;
        return UserState.FREE_LOCKED;
    }

    /** Ad-frequency multiplier: 1.0 normal; 0.05 near-zero if user has active entitlement. */
    public static float getAdFrequencyMultiplier(Context ctx) {
        UserState state = getUserState(ctx);
        if (state == UserState.SUBSCRIBED_ACTIVE || state == UserState.GRACE) {
            return 0.05f; // near-zero (but not hard-zero)
        }
        return 1.0f;
    }

	public static float getAdIntervalMultiplier(Context ctx) {
        float mult = getAdFrequencyMultiplier(ctx);
        // This guard keeps the division below from dividing by zero. Each call that gets past it
        // also logs an event.
        if (mult <= 0f) return 1.0f; 
        // Analytics: ad frequency applied
        Analytics.log("ad_freq_applied", "mult=" + mult);
        // Example: mult = 0.05 -> returns 20.0 (i.e., about 20x longer interval)
        return 1f / mult;
    }

    // -------------------- Reminders scheduling --------------------

    /** A trial reminder: days since trial start and the Intent action to fire. */
    private static final class Reminder {
        final int dayOffset;
        final String action;
        Reminder(int d, String a) { dayOffset = d; action = a; }
    }

    /** Schedule all exact reminders. Safe to call multiple times. */
    public static void scheduleAllReminders(Context ctx) {
        if (hasActivePlaySubscription(ctx)) {
            cancelAllReminders(ctx);
            return;
        }

        long startUtc = getTrialStartUtc(ctx);
        if (startUtc == 0L) return;

        // Offsets are days from trial start; 46, 53 and 58 are 14, 7 and 2 days before the day-60
        // end, matching the counts the receiver shows.
        List<Reminder> reminders = new ArrayList<>();
        reminders.add(new Reminder(30, NotificationReceiver.ACTION_REMINDER_30));
        reminders.add(new Reminder(46, NotificationReceiver.ACTION_ALERT_14));
        reminders.add(new Reminder(53, NotificationReceiver.ACTION_REMINDER_75));
        reminders.add(new Reminder(58, NotificationReceiver.ACTION_REMINDER_85));
        reminders.add(new Reminder(60, NotificationReceiver.ACTION_EXPIRY_90));

        // Debug acceleration: 1 minute ≈ 1 day
        boolean accel = prefs(ctx).getBoolean(K_TEST_ACCEL, false);

        for (Reminder r : reminders) {
            long whenUtc = startUtc + daysToMs(r.dayOffset);
            // Accelerated mode uses one minute per day offset, e.g. day 60 fires 60 minutes after
            // trial start.
            if (accel) whenUtc = getTrialStartUtc(ctx) + r.dayOffset * 60_000L;
            // A passed reminder is skipped: Android would fire a past exact alarm at once, again on
            // every call.
            if (whenUtc <= nowUtcMillis()) continue;
            scheduleAlarm(ctx, whenUtc, r.action);
        }
    }

    /** Cancel all reminder alarms. */
    public static void cancelAllReminders(Context ctx) {
        // Cancelling matches on action and request code, so this list must include every action
        // that scheduleAllReminders uses.
        cancelAlarm(ctx, NotificationReceiver.ACTION_REMINDER_30);
        cancelAlarm(ctx, NotificationReceiver.ACTION_REMINDER_60); // not used, but safe
        cancelAlarm(ctx, NotificationReceiver.ACTION_REMINDER_75);
        cancelAlarm(ctx, NotificationReceiver.ACTION_ALERT_14);
        cancelAlarm(ctx, NotificationReceiver.ACTION_REMINDER_80); // not used, but safe
        cancelAlarm(ctx, NotificationReceiver.ACTION_REMINDER_85);
        cancelAlarm(ctx, NotificationReceiver.ACTION_EXPIRY_90);
    }

    // ---- Alarm helpers (use PendingIntent request codes) ----

    private static void scheduleAlarm(Context ctx, long whenUtc, String action) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, NotificationReceiver.class).setAction(action);
            // The request code is action.hashCode(), so each action has one alarm slot and
            // rescheduling replaces it; cancelAlarm must use the same code.
            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx,
                    action.hashCode(), // request code
                    i,
                    pendingMutability() | PendingIntent.FLAG_UPDATE_CURRENT
            );

            long when = utcToWallclock(whenUtc);
            if (am != null) {
                // Any exception here is logged and skips only this reminder; the caller's loop
                // goes on.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (Throwable t) {
            Log.w(TAG, "scheduleAlarm failed: " + action, t);
        }
    }

    private static void cancelAlarm(Context ctx, String action) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, NotificationReceiver.class).setAction(action);
            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx,
                    action.hashCode(), // same request code as scheduling
                    i,
                    pendingMutability() | PendingIntent.FLAG_UPDATE_CURRENT
            );
            if (am != null) am.cancel(pi);
        } catch (Throwable ignore) { }
    }

    /** Re-evaluate states and recompute alarms. */
    public static void recomputeSchedule(Context ctx) {
        // Cancelling first clears alarms left from the other timing mode before the current set is
        // rearmed.
        cancelAllReminders(ctx);
        scheduleAllReminders(ctx);
    }

    // -------------------- Helpers / Debug --------------------

    /** Enable/disable debug acceleration (1 minute ≈ 1 day). */
    public static void enableTestAcceleration(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean(K_TEST_ACCEL, enabled).apply();
        // Re-arm reminders to reflect the new timing mode
        recomputeSchedule(ctx);
    }

    /** Current time shifted back by the local zone offset. */
    public static long nowUtcMillis() {
        // Trial times use this shifted clock, so comparisons must use nowUtcMillis, not
        // System.currentTimeMillis. Example: at UTC+2 this returns the epoch time minus 7,200,000.
        long nowLocal = System.currentTimeMillis();
        long offset   = TimeZone.getDefault().getOffset(nowLocal);
        return nowLocal - offset;
    }

    /** Shift a stored time forward by the local zone offset for AlarmManager. */
    private static long utcToWallclock(long utcMillis) {
        TimeZone tz = TimeZone.getDefault();
        // Reverses the shift from nowUtcMillis, using the offset in effect at the given instant.
        return utcMillis + tz.getOffset(utcMillis);
    }

    public static int trialDaysLeft(Context ctx) {
        long ms = getTrialEndUtc(ctx) - nowUtcMillis();
        if (ms <= 0) return 0;
        // A partial day counts as a full day: 1.5 days left gives 2, and anything at or past the
        // end gives 0.
        return (int) Math.ceil(ms / (double) daysToMs(1));
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static int pendingMutability() {
        // API 31+ needs an explicit mutability flag on PendingIntents; older levels get no flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
