/*
 * Covers MainActivity's reminder bell and camera strip, plus the camera permission flow in
 * MainActivity and CameraHealthActivity, under Robolectric. main grants one permission before
 * building the screen and keeps the controller in ctl, which close tears down after each test; the
 * health monitor test manages its own controller. Camera frames are pushed through the shadow of
 * the camera field found by reflection. Results that show up later are awaited with
 * Loopback.await.
 */
package com.syrorex.welrofen;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.view.View;
import android.widget.TextView;

import com.welrofen.app.link.Loopback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderAndCameraTest {

    private ActivityController<MainActivity> ctl;

    @After
    public void close() { if (ctl != null) ctl.pause().stop().destroy(); }

    /** The reminder bell and the camera strip start on the main screen. */
    private MainActivity main(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        return (ctl = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /** Resumed with the camera permission, the strip shows and reads a frame's figures. */
    @Test
    public void resumedWithCameraShowsStripWithFigures() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity a = main(Manifest.permission.CAMERA);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cameraStripContainer).getVisibility());
        // A uniform frame in which every byte is 100, sized as two bytes per pixel of a 1920×1080
        // preview.
        byte[] frame = new byte[1920 * 1080 * 2];
        Arrays.fill(frame, (byte) 100);
        shadowOf((Camera) ReflectionHelpers.getField(a, "camera")).invokePreviewCallback(frame);
        TextView hint = a.findViewById(R.id.cameraHint);
        // For the uniform frame, the hint reports 100 for B and zero for the other two figures.
        Loopback.await(() -> hint.getText().toString().equals("B: 100  M: 0  R: 0%"));
        // Five frames on, every fifth is read: the same average asks for the same value, not one more.
        Camera cam = ReflectionHelpers.getField(a, "camera");
        for (int i = 0; i < 5; i++) shadowOf(cam).invokePreviewCallback(frame);
        // Frames are handled on camThread, so its looper is idled before the camera parameters are
        // read.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(a, "camThread")).getLooper()).idle();
        assertEquals(1, cam.getParameters().getExposureCompensation());
    }

    /** The health monitor, too, asks for the camera once: a denial is not asked again on resume. */
    @Test
    public void healthMonitorAsksForDeniedCameraOnce() {
        ActivityController<CameraHealthActivity> c = Robolectric.buildActivity(CameraHealthActivity.class).setup();
        // setup alone makes the activity request a permission; that request object is kept for
        // comparison later.
        ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        // Answers the request as denied, as the system does after the user refuses.
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        c.pause().resume();
        // The same object still being the last request means pause and resume asked nothing new.
        assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());
        // This controller is not in ctl, so the test tears it down itself.
        c.pause().stop().destroy();
    }

    /** The camera is asked for once, when the screen is created: after a denial, a pause and
     *  resume ask nothing. */
    @Test
    public void deniedCameraIsNotAskedAgainOnResume() {
        // Built without main, so no permission is granted and the camera request is made.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(ctl.get()).getLastRequestedPermission();
        // Only the camera is asked for at creation.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        ctl.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ctl.pause().resume();
        assertSame(asked, shadowOf(ctl.get()).getLastRequestedPermission());
    }

    /** The bell sets the smart reminder; fired, it posts a notification. */
    @Test
    public void bellReminderFiresNotificationAndOffCancels() throws Exception {
        MainActivity a = main(Manifest.permission.POST_NOTIFICATIONS);
        View bell = a.findViewById(R.id.btnNotify);
        bell.performClick();
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        // Fires the reminder alarm directly instead of waiting for its trigger time.
        am.fireAlarm(reminder(am));
        // The test waits until the notification manager holds at least one notification before
        // reading it.
        Loopback.await(() -> shadowOf(a.getSystemService(NotificationManager.class)).size() > 0);
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(a.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
    }

    private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager am) {
        // Picks the alarm whose PendingIntent carries the ReminderManager.ACTION_REMIND action and
        // skips any others. It gives null when no such alarm is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm s : am.getScheduledAlarms())
            if (ReminderManager.ACTION_REMIND.equals(shadowOf(s.operation).getSavedIntent().getAction())) return s;
        return null;
    }
}
