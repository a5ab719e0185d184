/*
 * Drives several screens under Robolectric and asserts on what they show: hologram control,
 * dialer, camera health monitor, media player and the zoomable image view. Each test builds its
 * activity through a controller, acts on views or shadows, and then reads toasts, started intents,
 * notifications or view state. Started activity intents pile up in the application shadow, so each
 * test takes one through next() after each action that should launch something. The API 23 player
 * test overwrites a static final with Unsafe and restores it in finally, so later tests in the
 * same JVM see the real value again.
 */
package com.syrorex.welrofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.euicc.EuiccManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.sun.net.httpserver.HttpServer;
import com.syrorex.welrofen.hologram.HologramControlActivity;
import com.welrofen.app.link.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes one started-activity intent off the application shadow's list, or returns null when
     * none is pending.
     */
    private Intent next() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * Text of the most recent toast shown so far in this test.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void hologramShowsUsbStatusBrightnessAndCommands() {
        HologramControlActivity a = Robolectric.buildActivity(HologramControlActivity.class).setup().get();
        TextView status = a.findViewById(R.id.tvStatus);
        // The status starts with the no-devices string, because no USB device is attached in the
        // test.
        assertEquals(a.getString(R.string.usb_no_devices), status.getText().toString());
        ((SeekBar) a.findViewById(R.id.sbBrightness)).setProgress(75);
        // Setting the progress from code also rewrites the status, so the seek bar listener fires
        // on programmatic changes as well as on user drags.
        assertEquals(a.getString(R.string.brightness_percent_format, 75), status.getText().toString());
        a.findViewById(R.id.btnPowerOn).performClick();
        // With the IP field empty, the command is reported as local/USB and carries the current
        // brightness.
        assertEquals("POWER_ON (local/USB), brightness=75%", toast());
        ((EditText) a.findViewById(R.id.edHoloIp)).setText(" 127.0.0.1 ");
        a.findViewById(R.id.btnStopPlaylist).performClick();
        assertEquals("PLAYLIST_STOP @ 127.0.0.1, brightness=75%", toast());
    }

    @Test
    public void dialerBuildsNumberAndHandsItOff() {
        DialerActivity a = Robolectric.buildActivity(DialerActivity.class).setup().get();
        // Calling with an empty number only shows a toast, and no activity is started.
        a.findViewById(R.id.btnCall).performClick();
        assertEquals(a.getString(R.string.enter_number), toast());
        assertNull(next());
        // Keys 1, 2, #, * and then delete: the delete removes only the last character, which
        // leaves "12#".
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btnHash, R.id.btnStar, R.id.btnDel}) {
            a.findViewById(id).performClick();
        }
        assertEquals("12#", ((EditText) a.findViewById(R.id.etNumber)).getText().toString());
        a.findViewById(R.id.btnCall).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("12#", dial.getData().getSchemeSpecificPart());
        a.findViewById(R.id.btnSms).performClick();
        // The # in the number is percent-encoded as %23 in the smsto: uri, while the dial uri
        // above keeps it raw.
        assertEquals("smsto:12%23", next().getDataString());
        a.findViewById(R.id.btnContacts).performClick();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, next().getData());
        a.findViewById(R.id.btnEsim).performClick();
        // While the eUICC manager is not marked enabled, the eSIM button falls back to wireless
        // settings. Once it is enabled, the button opens the embedded-subscription management
        // action instead.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next().getAction());
        shadowOf(a.getSystemService(EuiccManager.class)).setIsEnabled(true);
        a.findViewById(R.id.btnEsim).performClick();
        assertEquals("android.telephony.euicc.action.MANAGE_EMBEDDED_SUBSCRIPTIONS", next().getAction());
    }

    @Test
    public void healthMonitorAveragesFramesAlertsAndRecords() {
        // The permissions, the camera feature and the info for camera 0 must all be set before the
        // activity is built, because it opens the camera during setup and toasts "Camera started".
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraHealthActivity a = Robolectric.buildActivity(CameraHealthActivity.class).setup().get();
        assertEquals("Camera started", toast());
        // camera and tvInfo are private fields read by name through reflection, so renaming them
        // breaks this test.
        Camera cam = ReflectionHelpers.getField(a, "camera");
        TextView info = ReflectionHelpers.getField(a, "tvInfo");
        // 640*480*3/2 bytes is the size of a 640x480 YUV 4:2:0 frame. An all-zero frame gives
        // brightness 0.
        shadowOf(cam).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals("Brightness: 0.0 (avg)", info.getText().toString());
        // A dark average sets exposure compensation to 6 and posts notification 2001 with the
        // title "Health alert".
        assertEquals(6, cam.getParameters().getExposureCompensation());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001);
        assertEquals("Health alert", n.extras.getString(Notification.EXTRA_TITLE));
        byte[] white = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(white, (byte) 255);
        shadowOf(cam).invokePreviewCallback(white);
        // The numbers match a moving average that keeps 0.9 of the old value and adds 0.1 of the
        // new one: 0.9*0+0.1*255 = 25.5, and next 0.9*25.5+0.1*255 = 48.45.
        assertEquals("Brightness: 25.5 (avg)", info.getText().toString());
        // Still dim (48.45), the average asks for 4 steps, not 4 more.
        shadowOf(cam).invokePreviewCallback(white);
        // The value falls from 6 to 4 instead of rising to 10, so the compensation is replaced
        // rather than accumulated.
        assertEquals(4, cam.getParameters().getExposureCompensation());

        // btnRecord and btnPlay are private fields, also read by name through reflection.
        Button record = ReflectionHelpers.getField(a, "btnRecord");
        Button play = ReflectionHelpers.getField(a, "btnPlay");
        play.performClick();
        // Play before any recording only shows a toast and starts nothing.
        assertEquals("No recording yet", toast());
        // The same button toggles: the first click starts recording and shows "Recording..." in
        // the info text; the second stops, saves and restores the "Record" label.
        record.performClick();
        assertEquals("Recording...", info.getText().toString());
        record.performClick();
        assertEquals("Saved recording", toast());
        assertEquals("Record", record.getText().toString());
        play.performClick();
        Intent view = next();
        assertEquals("video/*", view.getType());
        assertTrue(view.getDataString(), view.getDataString().startsWith(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    /** Below API 24 the player is released on stop; back on screen, a new one plays the url. */
    @Test
    public void mediaPlayerBelowApi24PlaysAgainOnReturn() throws Exception {
        // Reporting SDK 23 to ExoPlayer's Util makes the activity release its player on stop. The
        // finally block restores the real value because the static is shared by every test in the
        // JVM.
        sdkInt(23);
        try {
            ActivityController<MediaPlayerActivity> c = Robolectric.buildActivity(MediaPlayerActivity.class,
                    new Intent(app, MediaPlayerActivity.class).putExtra("url", "http://127.0.0.1:9/a.m3u8")).setup();
            // A full stop and restart cycle. After the looper is idled, the view must hold a newly
            // built player that is already set to play.
            c.pause().stop().restart().start().resume();
            ShadowLooper.idleMainLooper();
            PlayerView pv = c.get().findViewById(R.id.playerView);
            // assertSame against the private player field proves the view was bound to the new
            // instance and not left on the released one.
            assertSame(ReflectionHelpers.getField(c.get(), "player"), pv.getPlayer());
            assertTrue(pv.getPlayer().getPlayWhenReady());
            c.pause().stop().destroy();
        } finally {
            sdkInt(Build.VERSION.SDK_INT);
        }
    }

    /** Sets ExoPlayer's Util.SDK_INT, a static final read when the player is released on stop. */
    private static void sdkInt(int v) throws Exception {
        // Field.set cannot write a static final field, so the value is written through Unsafe at
        // the field's static base and offset.
        Unsafe u = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        Field f = Util.class.getField("SDK_INT");
        f.getInt(null); // Util is initialised first, so its initialiser does not undo the write
        // The write goes straight into the class's static storage, bypassing the final modifier.
        u.putInt(u.staticFieldBase(f), u.staticFieldOffset(f), v);
    }

    /** A 10 px image fitted into 200 px (scale 20, past 4) still zooms in on a double-tap. */
    @Test
    public void smallFittedImageZoomsInOnDoubleTap() {
        ZoomableImageView v = new ZoomableImageView(app);
        v.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // A 10 px bitmap in a 200 px view is fitted at scale 20.
        v.layout(0, 0, 200, 200);
        v.fitToCenter();
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point, 100 ms apart and 10 ms each, make a double-tap for
        // the view's gesture handling.
        for (long at : new long[]{t, t + 100}) {
            v.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            v.onTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // 80 is four times the fitted scale of 20, so the double-tap multiplies the current scale
        // rather than jumping to a fixed zoom level.
        assertEquals(80f, m[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void mediaPlayerPlaysHlsUrlAndEntersPipOnLeave() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 picks a free local port. Every path gets the same one-segment HLS playlist, and
        // the requested path is recorded.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's threads, which is why the path list is a
        // CopyOnWriteArrayList.
        http.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            byte[] b = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/live/index.m3u8";
            ActivityController<MediaPlayerActivity> c = Robolectric.buildActivity(MediaPlayerActivity.class,
                    new Intent(app, MediaPlayerActivity.class).putExtra("url", url)).setup();
            PlayerView pv = c.get().findViewById(R.id.playerView);
            // The player's current media item is the url extra, unchanged.
            assertEquals(Uri.parse(url), pv.getPlayer().getCurrentMediaItem().localConfiguration.uri);
            assertTrue(pv.getPlayer().getPlayWhenReady());
            // Loopback.await is given the condition that the server has seen the playlist path,
            // which shows the player really fetched it over HTTP.
            Loopback.await(() -> asked.contains("/live/index.m3u8"));
            // userLeaving, the hook for a home press, must put the activity into
            // picture-in-picture.
            c.userLeaving();
            assertTrue(c.get().isInPictureInPictureMode());
            c.pause().stop().destroy();
        } finally {
            // stop(0) shuts the server down with no grace delay, and it runs even when an
            // assertion fails.
            http.stop(0);
        }
    }
}
