package com.syrorex.welrofen.monetization;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syrorex.welrofen.R;

/**
 * Receives exact-time alarms for Maria TV trial reminders and expiry and
 * posts the corresponding local notification using strings.xml (translatable).
 * 
 * Notes:
 * - PendingIntent flags are IMMUTABLE on API 31+.
 * - All UI text is read from resources so localization works automatically.
 * - Accelerated test mode (1 minute ≈ 1 day) is controlled from Monetization; this
 *   receiver simply renders the notification for the action it receives.
 */
public class NotificationReceiver extends BroadcastReceiver {

    // The exact intent action strings handled by this receiver.
    public static final String ACTION_REMINDER_30 = "com.syrorex.welrofen.TRIAL_REMINDER_30";
    public static final String ACTION_REMINDER_60 = "com.syrorex.welrofen.TRIAL_REMINDER_60"; // unused if trial=60d
    public static final String ACTION_REMINDER_75 = "com.syrorex.welrofen.TRIAL_REMINDER_75";
    public static final String ACTION_ALERT_14    = "com.syrorex.welrofen.TRIAL_ALERT_14";
    public static final String ACTION_REMINDER_80 = "com.syrorex.welrofen.TRIAL_REMINDER_80";
    public static final String ACTION_REMINDER_85 = "com.syrorex.welrofen.TRIAL_REMINDER_85";
    public static final String ACTION_EXPIRY_90   = "com.syrorex.welrofen.TRIAL_EXPIRY_90";

    public static final String CHANNEL_ID = "trial_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        // The channel is created before the subscription check, so it exists even when nothing is
        // posted.
        createChannel(context);

        // The bell's smart reminder is the user's own, so subscribers get it too.
        if (com.syrorex.welrofen.ReminderManager.ACTION_REMIND.equals(intent.getAction())) {
            com.syrorex.welrofen.ReminderManager.notifyNow(context, context.getString(R.string.app_name),
                    context.getString(R.string.notify_me), Math.abs(intent.getAction().hashCode()));
            return;
        }

        // If user is already subscribed, don't nag them.
        if (Monetization.hasActivePlaySubscription(context)) {
            return;
        }

        String action = intent.getAction();

        // Used both as the PendingIntent request code and as the notification id, so each action
        // replaces only its own earlier notification.
        int requestCode = Math.abs(action.hashCode());

        String title, body;

        // -------------------- Notification content --------------------
        switch (action) {
            case ACTION_REMINDER_30: // Half of the 60-day trial (day 30)
                title = context.getString(R.string.trial_reminder_half_title);
                body  = context.getString(R.string.trial_reminder_half_body);

                Analytics.log("trial_reminder_shown(30)", null);
                break;

            case ACTION_ALERT_14: // 14 days before end (day 46 for a 60-day trial)
                // The 14, 7 and 2 shown in titles are fixed and match offsets 46, 53 and 58 of a
                // 60-day trial.
                title = context.getString(R.string.trial_days_left_title, 14);
                body  = context.getString(R.string.trial_days_left_body);
                Analytics.log("trial_14day_alert", null);
                break;

            case ACTION_REMINDER_75: // Day 53
                title = context.getString(R.string.trial_days_left_title, 7);
                body  = context.getString(R.string.trial_days_left_body);

                Analytics.log("trial_reminder_shown(53)", null);
                break;

            case ACTION_REMINDER_85: // Day 58
                title = context.getString(R.string.trial_days_left_title, 2);
                body  = context.getString(R.string.trial_days_left_body);
                Analytics.log("trial_reminder_shown(58)", null);
                break;

            case ACTION_EXPIRY_90: // Last day of trial
                title = context.getString(R.string.trial_ended_title);
                body  = context.getString(R.string.trial_ended_body);

                Analytics.log("trial_expired", null);
                break;

            // ACTION_REMINDER_60 and ACTION_REMINDER_80 also end up here and post nothing.
            default:
                // Unknown action: ignore
                return;
        }

        // -------------------- PendingIntent with mutability flags (API-safe) --------------------
        // Tapping the notification opens UpgradeActivity. Use IMMUTABLE on API 31+.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                requestCode,
                new Intent(context, UpgradeActivity.class),
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // -------------------- Build the notification --------------------
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(requestCode, b.build());
    }

    /**
     * Create the notification channel (Android O+).
     * This is safe to call repeatedly.
     */
    private void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Once the channel exists, later calls do not change its importance, lights or vibration;
        // only the name and description update.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                ctx.getString(R.string.channel_subscription),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        ch.setDescription(ctx.getString(R.string.channel_subscription_desc));
        ch.enableLights(true);
        ch.setLightColor(Color.BLUE);
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }
}
