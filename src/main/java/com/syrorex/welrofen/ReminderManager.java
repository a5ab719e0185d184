/*
 * Schedules one exact alarm six hours ahead that broadcasts ACTION_REMIND to NotificationReceiver,
 * cancels that alarm, and posts immediate notifications on a "reminders" channel. Scheduling and
 * cancelling both go through getReminderPendingIntent, so they refer to the same pending
 * broadcast. ensureChannel runs before scheduling or posting, so the channel exists on Android O
 * and later.
 */
package com.syrorex.welrofen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syrorex.welrofen.monetization.NotificationReceiver;

/**
 * Central place to schedule/cancel reminders and push notifications.
 * Uses a single AlarmManager "smart" reminder + a local NotificationChannel.
 */
public final class ReminderManager {

    private static final String CH_REMINDERS = "reminders";
    /**
     * Together with the action and receiver class, this fixed request code makes every call of
     * getReminderPendingIntent match the same PendingIntent, so a new schedule replaces the old
     * alarm and cancel removes it.
     */
    private static final int REQ_REMINDER = 9001;
    public static final String ACTION_REMIND = "com.syrorex.welrofen.ACTION_REMIND";

    private ReminderManager() {}

    private static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; on older versions the channel id is simply not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CH_REMINDERS, "Reminders", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("App reminders and alerts");
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    /** Schedule the next "smart" reminder ~6 hours later (replaceable). */
    public static void scheduleSmartReminder(Context ctx) {
        ensureChannel(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = getReminderPendingIntent(ctx);
        // 6 * 60 * 60 * 1000 gives 21,600,000 ms, and the long literal makes the sum with the
        // current time long arithmetic.
        long when = System.currentTimeMillis() + 6 * 60 * 60 * 1000L; // +6h
        try {
            // Any throwable here, such as a refused exact alarm, is swallowed, so the caller gets
            // no signal and no alarm is set.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } catch (Throwable ignored) {}
    }

    public static void cancelReminders(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try { am.cancel(getReminderPendingIntent(ctx)); } catch (Throwable ignored) {}
    }

    private static PendingIntent getReminderPendingIntent(Context ctx) {
        Intent i = new Intent(ctx, NotificationReceiver.class);
        i.setAction(ACTION_REMIND);
        // FLAG_UPDATE_CURRENT keeps the existing matching PendingIntent and updates its extras;
        // FLAG_IMMUTABLE states the mutability that API 31 and later require.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(ctx, REQ_REMINDER, i, flags);
    }

    /** Immediate ad-hoc notification. */
    public static void notifyNow(Context ctx, String title, String body, int id) {
        ensureChannel(ctx);
        Notification n = new NotificationCompat.Builder(ctx, CH_REMINDERS)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an id that is already shown replaces that notification.
        if (nm != null) nm.notify(id, n);
    }

    /** No-op. */
    public static void recordClick(Context ctx, String title, String url) {}

}
