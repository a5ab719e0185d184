/*
 * Tests WebViewActivity through Robolectric shadows of WebView, connectivity, alert dialogs and
 * app tasks. open() fakes the network state, then builds the activity with url and title extras
 * and keeps the controller, activity and WebView in fields for the test to use. close() destroys
 * that controller after every test. Tests act through the clients, listeners and JavaScript bridge
 * the activity installed on the WebView, then check loaded urls, started intents popped by next(),
 * dialog items and view visibility.
 */
package com.syrorex.welrofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String URL = "https://ownsite.example/live";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(). Every test must call it, because close() destroys ctl without a null check.
     */
    private ActivityController<WebViewActivity> ctl;
    private WebViewActivity a;
    private WebView web;

    /**
     * Connectivity is faked before the activity is built, since the offline case expects the
     * activity not to load anything at creation. Online marks the active network as Wi-Fi; offline
     * clears the active network info.
     */
    private void open(String url, boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (online) {
            NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
            shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        } else {
            shadowOf(cm).setDefaultNetworkActive(false);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        ctl = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Live")).setup();
        a = ctl.get();
        web = a.findViewById(R.id.webview);
    }

    @After
    public void close() { ctl.destroy(); }

    private Intent next() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * Visibility of the error container; VISIBLE or GONE in these tests.
     */
    private int errorView() { return a.findViewById(R.id.errorContainer).getVisibility(); }

    @Test
    public void invalidOrOfflineShowsErrorAndRetryLoads() {
        // An ftp url shows the error view even when online.
        open("ftp://ownsite.example/x", true);
        assertEquals(View.VISIBLE, errorView());
        // The first controller is destroyed here because open() replaces ctl, and close() only
        // destroys the latest one.
        ctl.destroy();
        open(URL, false);
        assertEquals(View.VISIBLE, errorView());
        // Offline, nothing is loaded until the user retries.
        assertNull(shadowOf(web).getLastLoadedUrl());
        // Retry hides the error view, shows the center progress and loads the url.
        a.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, errorView());
        assertEquals(View.VISIBLE, a.findViewById(R.id.centerProgress).getVisibility());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // A load error, even one with a null request and a null error, shows the error view again
        // and hides the progress.
        shadowOf(web).getWebViewClient().onReceivedError(web, null, null);
        assertEquals(View.VISIBLE, errorView());
        assertEquals(View.GONE, a.findViewById(R.id.centerProgress).getVisibility());
    }

    @Test
    public void loadsPageAndHandsOffSchemesBridgeAndDownloads() throws Exception {
        open(URL, true);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("Live", a.getTitle().toString());
        WebViewClient c = shadowOf(web).getWebViewClient();
        // false means the link is not overridden: same-site https links stay inside the WebView.
        assertFalse(c.shouldOverrideUrlLoading(web, "https://ownsite.example/next"));
        // tel, mailto and geo links are handed to other apps, with the url unchanged as the intent
        // data.
        for (String u : new String[]{"tel:123", "mailto:a@ownsite.example", "geo:0,0?q=x"}) {
            assertTrue(c.shouldOverrideUrlLoading(web, u));
            assertEquals(u, next().getDataString());
        }
        assertTrue(c.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.x.scan;end"));
        Intent i = next();
        assertEquals("zxing://scan/", i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With checkActivities on, only intents that resolve to an activity are started. The zxing
        // intent does not resolve, so the percent-decoded browser_fallback_url is loaded in the
        // WebView instead. The check is switched off again so later intents are recorded.
        shadowOf(app).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(web,
                "intent://p#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fownsite.example%2Ff;end"));
        assertEquals("https://ownsite.example/f", shadowOf(web).getLastLoadedUrl());
        shadowOf(app).checkActivities(false);

        // A download is handed to another app, with the file url as the intent data.
        shadowOf(web).getDownloadListener().onDownloadStart("https://ownsite.example/a.pdf", "", "", "application/pdf", 1);
        assertEquals("https://ownsite.example/a.pdf", next().getDataString());

        boolean[] toggled = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context cx, Intent in) { toggled[0] = true; }
        }, new IntentFilter("ACTION_TOGGLE_LAYOUT"));
        // The bridge is registered under the name "Android". postMessage is invoked reflectively
        // because the bridge's class is not visible here, and setAccessible lets the call work
        // even if that class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        // A "layout" message sends the local broadcast. An "open" message starts a new screen with
        // the url and pip=true.
        post.invoke(bridge, "{\"type\":\"layout\"}");
        post.invoke(bridge, "{\"type\":\"open\",\"url\":\"https://ownsite.example/v\"}");
        Intent opened = null;
        // The open message's result arrives asynchronously, so this polls up to 250 times at 20 ms
        // each (about 5 s), idling the main looper each round until an intent appears.
        for (int t = 0; t < 250 && opened == null; t++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            opened = next();
        }
        assertTrue(toggled[0]);
        assertEquals("https://ownsite.example/v", opened.getStringExtra("url"));
        assertTrue(opened.getBooleanExtra("pip", false));
    }

    @Test
    public void menuFullscreenVideoAndFileChooser() {
        open(URL, true);
        // canGoBack is faked so that the back menu item really calls goBack.
        shadowOf(web).setCanGoBack(true);
        // Menu ids, as the assertions show: 1 goes back, 3 reloads, 5 opens the url in another
        // app, 4 finds in page, 6 lists the tabs and 7 enters picture-in-picture.
        shadowOf(a).clickMenuItem(1);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(a).clickMenuItem(3);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(a).clickMenuItem(5);
        assertEquals(URL, next().getDataString());
        shadowOf(a).clickMenuItem(4);
        AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(find).getView()).setText("it's");
        find.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The apostrophe is escaped inside the JavaScript string literal, giving
        // window.find('it\'s'). The looper is idled first because the evaluation is posted.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.find('it\\'s')"));
        shadowOf(a).clickMenuItem(6);
        // Only this window is open, so the tab list holds just its title, "Live".
        assertArrayEquals(new CharSequence[]{"Live"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(a).clickMenuItem(7);
        assertTrue(a.isInPictureInPictureMode());

        WebChromeClient cc = shadowOf(web).getWebChromeClient();
        View video = new View(a);
        boolean[] hidden = {false};
        // The custom view goes into the fullscreen container. Back then only leaves fullscreen and
        // calls the hide callback, without navigating the page back.
        cc.onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout full = a.findViewById(R.id.fullscreen_video_container);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertSame(video, full.getChildAt(0));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, full.getVisibility());
        assertTrue(hidden[0]);
        assertEquals(1, shadowOf(web).getGoBackInvocations()); // back left fullscreen only

        Uri[][] picked = {null};
        // Each chooser returns true and starts GET_CONTENT. A single pick comes back through the
        // result's data and multiple picks through its ClipData, and both are delivered to the
        // callback as a Uri array.
        assertTrue(cc.onShowFileChooser(web, v -> picked[0] = v, null));
        Intent pick = next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri f = Uri.parse("content://ownsite.example/1");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(f));
        assertArrayEquals(new Uri[]{f}, picked[0]);
        assertTrue(cc.onShowFileChooser(web, v -> picked[0] = v, null));
        Uri g = Uri.parse("content://ownsite.example/2");
        ClipData clip = ClipData.newRawUri("files", f);
        clip.addItem(new ClipData.Item(g));
        Intent many = new Intent();
        many.setClipData(clip);
        // The second chooser's intent is taken from next() straight inside the receiveResult call.
        shadowOf(a).receiveResult(next(), Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[]{f, g}, picked[0]);
    }

    /**
     * New windows must be launched as a new document and without reorder-to-front, so each one
     * gets its own task instead of raising an existing one.
     */
    private void assertNewWindow(String url) {
        Intent i = next();
        assertEquals(url, i.getStringExtra("url"));
        assertEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertNotEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }

    @Test
    public void linksAndPopupsOpenNewWindowsAndTabsSwitch() {
        open(URL, true);
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, URL + "/b"));
        // Long-pressing an anchor opens its href in a new window.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        assertNewWindow(URL + "/b");
        WebChromeClient cc = shadowOf(web).getWebChromeClient();
        // With a plain message and an anchor hit, onCreateWindow opens the hit url directly.
        assertTrue(cc.onCreateWindow(web, false, true, Message.obtain()));
        assertNewWindow(URL + "/b");
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // With no anchor hit, the activity returns a popup WebView through the WebViewTransport.
        // The first page start in that popup becomes a new window for its url.
        Message m = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
        assertTrue(cc.onCreateWindow(web, false, true, m));
        WebView popup = ((WebView.WebViewTransport) m.obj).getWebView();
        shadowOf(popup).getWebViewClient().onPageStarted(popup, URL + "/p", null);
        assertNewWindow(URL + "/p");

        // A second window, "Two", whose app task list is faked with one task carrying the first
        // activity's task id. Choosing item 0 in its tab dialog must move that task to the front.
        ActivityController<WebViewActivity> two = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", URL + "/b").putExtra("title", "Two")).setup();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.persistentId = a.getTaskId();
        shadowOf(task).setTaskInfo(info);
        shadowOf(two.get().getSystemService(ActivityManager.class)).setAppTasks(java.util.Collections.singletonList(task));
        shadowOf(two.get()).clickMenuItem(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // two is destroyed here because close() only destroys ctl.
        two.destroy();
        assertTrue(shadowOf(task).hasMovedToFront());
    }

    /**
     * A video-and-audio capture request that records a grant as the number of granted resources in
     * got[0], and a deny as -1.
     */
    private PermissionRequest capture(int[] got) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://ownsite.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] r) { got[0] = r.length; }
            @Override public void deny() { got[0] = -1; }
        };
    }

    @Test
    public void captureAskedPerRequestAndOldWebViewDestroyedOnRecreate() {
        open(URL, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        WebChromeClient cc = shadowOf(web).getWebChromeClient();
        int[] got = {0};
        // Even with both runtime permissions granted, each request is put to the user in a dialog,
        // and nothing is decided until a button is pressed.
        cc.onPermissionRequest(capture(got));
        assertEquals(0, got[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, got[0]);
        cc.onPermissionRequest(capture(got));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Allow grants both requested resources.
        assertEquals(2, got[0]);

        // Switching to night mode recreates the activity. web still points at the old WebView,
        // which must have been destroyed.
        Configuration night = new Configuration(a.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        ctl.configurationChange(night);
        assertNotSame(a, ctl.get());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
