/*
 * Hosts one web page in a WebView as a browser-like window, and several instances can run side by
 * side, each in its own document task. onCreate reads the url, title and pip extras, configures
 * the WebView and its clients, then loads the page only when the URL is http(s) and a network is
 * up. Any failure swaps in the error overlay with a retry button. Media permission prompts and the
 * file chooser work in two steps: a WebView callback is parked in a field and completed later from
 * onRequestPermissionsResult or onActivityResult. A static list of weak references tracks every
 * live instance for the tabs menu.
 */
package com.syrorex.welrofen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Set to null by onRenderProcessGone after the crashed view is destroyed, which is why later
     * code checks it for null before use.
     */
    private WebView webView;
    /**
     * Holds the page's custom (fullscreen video) view while it is shown; it is kept GONE
     * otherwise.
     */
    private FrameLayout fullscreenContainer;
    /**
     * Non-null exactly while the page is in fullscreen; onShowCustomView, exitFullscreenIfNeeded
     * and the back handler all branch on it.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Captured when fullscreen starts and written back in exitFullscreenIfNeeded, so the window
     * returns to its earlier bar and orientation state.
     */
    private int originalSystemUiVisibility;
    private int originalOrientation;

    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;

    /**
     * Receives focus changes for the request built in onResume and ignores every one of them, so
     * playback is not paused or ducked here.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener =
            focusChange -> {};

    /**
     * Request code matched in onActivityResult to route the picker result to filePathCallback.
     */
    private static final int REQ_FILE_CHOOSER = 7001;
    /**
     * Pending WebView file chooser callback; it must be answered exactly once, with URIs or null,
     * and then cleared so the next chooser can use the slot.
     */
    private android.webkit.ValueCallback<android.net.Uri[]> filePathCallback;

    private static final int REQ_MEDIA_PERMS = 7002;
    /**
     * Holds a WebRTC permission request while the OS camera and microphone dialog is open; there
     * is one slot, so a newer request overwrites it.
     */
    private android.webkit.PermissionRequest pendingWebRtcPermissionRequest;

    // Loading/Error UI references
    private android.widget.ProgressBar progress;
    private View errorContainer;
    private View btnRetry;

    /**
     * Background thread that parses bridge messages so the WebView's JavaScript thread returns at
     * once; quit in onDestroy.
     */
    private android.os.HandlerThread jsBridgeThread;
    private android.os.Handler jsBridgeHandler;

    private static class BridgeMsg { final String type; final String payload; BridgeMsg(String t, String p){type=t;payload=p;} }

    // Helper bridge class for JS postMessage
    private class AndroidBridge {
        /**
         * Checked before each message so calls arriving after the activity finishes or is
         * destroyed are dropped.
         */
        private final java.lang.ref.WeakReference<WebViewActivity> ref;
        AndroidBridge(WebViewActivity activity) { ref = new java.lang.ref.WeakReference<>(activity); }
        /**
         * Exposed to page script as window.Android.postMessage; WebView invokes it on its own
         * background thread, not the UI thread.
         */
        @android.webkit.JavascriptInterface
        public void postMessage(String messageJson) {
            WebViewActivity a = ref.get();
            if (a == null || a.isFinishing() || a.isDestroyed()) return;
            // onDestroy nulls this handler after quitting the thread, so late calls from the page
            // stop here.
            if (jsBridgeHandler == null) return;
            jsBridgeHandler.post(() -> {
                String m = messageJson == null ? "" : messageJson.trim();
                try {
                    // A non-JSON message is treated as a plain URL
                    String type = null, url = m;
                    // Only a message starting with a brace is scanned for keys; anything else
                    // keeps the whole trimmed text as the URL.
                    if (m.startsWith("{")) {
                        url = null;
                        // Takes the first quoted string after the colon following the key. For
                        // {"type":"layout"}, q1 and q2 bracket layout, so type becomes layout. The
                        // same steps extract url on the next line.
                        int ti = m.indexOf("\"type\""); if (ti>=0) { int c=m.indexOf(':', ti); int q1=m.indexOf('"', c+1); int q2=m.indexOf('"', q1+1); if (q1>=0 && q2>q1) type = m.substring(q1+1,q2); }
                        int ui = m.indexOf("\"url\""); if (ui>=0) { int c=m.indexOf(':', ui); int q1=m.indexOf('"', c+1); int q2=m.indexOf('"', q1+1); if (q1>=0 && q2>q1) url = m.substring(q1+1,q2); }
                    }
                    if (url != null && url.startsWith("http")) {
                        final String target = url;
                        // ChannelController is called on the UI thread, with the URL passed as
                        // both of its string arguments.
                        runOnUiThread(() -> { ChannelController.openChannel(WebViewActivity.this, target, target); });
                    } else if (type != null && type.equalsIgnoreCase("layout")) {
                        // The broadcast is sent through the application context, so it does not
                        // depend on this activity staying alive.
                        LocalBroadcastManager.getInstance(WebViewActivity.this.getApplicationContext()).sendBroadcast(new Intent("ACTION_TOGGLE_LAYOUT"));
                    }
                } catch (Throwable ignored) {}
            });
        }
    }

    /**
     * Both camera and microphone must be held; if the check itself throws, the permissions are
     * treated as held and the web request is granted directly.
     */
    private boolean hasMediaPermissions() {
        try {
            return checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) { return true; }
    }

    private void requestMediaPermissions() {
        try {
            String[] perms = new String[]{ android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO };
            requestPermissions(perms, REQ_MEDIA_PERMS);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MEDIA_PERMS) {
            // An empty result array, as delivered when the system dialog is dismissed, counts as a
            // refusal.
            boolean ok = grantResults != null && grantResults.length>0;
            if (ok) {
                // A single denied entry refuses the whole request, so the page gets all of its
                // resources or none.
                for (int r : grantResults) { if (r != android.content.pm.PackageManager.PERMISSION_GRANTED) { ok=false; break; } }
            }
            if (pendingWebRtcPermissionRequest != null) {
                try { if (ok) pendingWebRtcPermissionRequest.grant(pendingWebRtcPermissionRequest.getResources()); else pendingWebRtcPermissionRequest.deny(); } catch (Throwable ignored) {}
                // Cleared after answering so a later permission result cannot grant or deny the
                // same request twice.
                pendingWebRtcPermissionRequest = null;
            }
        }
    }

    /**
     * Counts only Wi-Fi, cellular and Ethernet transports as online; a missing service, network or
     * capability set, or any exception, yields false.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns true when the navigation was consumed here and the WebView must not load it, and
     * false to let the WebView load the URI itself.
     */
    private boolean handleSpecialSchemes(Uri uri) {
        if (uri == null) return false;
        try {
            String scheme = uri.getScheme();
            if (scheme == null) return false;
            scheme = scheme.toLowerCase();
            if (scheme.equals("http") || scheme.equals("https")) return false; // let WebView handle
            if (scheme.equals("tel")||scheme.equals("sms")||scheme.equals("smsto")||scheme.equals("mms")||scheme.equals("mmsto")
                || scheme.equals("mailto")||scheme.equals("geo")||scheme.equals("market")||scheme.equals("maps")||scheme.equals("wtai")) {
                // If no app can take the URI, the exception reaches the outer catch and the method
                // returns false, so the WebView attempts the load itself.
                startActivity(new Intent(Intent.ACTION_VIEW, uri)); return true;
            }
            if (scheme.equals("intent")) {
                try {
                    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Adding BROWSABLE and clearing the component and selector limits the
                        // parsed intent to activities that accept browsable links, rather than one
                        // named target.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        try { startActivity(intent); return true; } catch (Throwable t) {
                            // Fallback order when no app handles the intent: browser_fallback_url
                            // loaded in this WebView, then the store page for the intent's
                            // package, otherwise the link is simply swallowed.
                            String fallback = intent.getStringExtra("browser_fallback_url");
                            if (fallback != null && fallback.startsWith("http")) { webView.loadUrl(fallback); return true; }
                            String pkg = intent.getPackage();
                            if (pkg != null) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkg))); return true; }
                            return true;
                        }
                    }
                } catch (Throwable ignored) { }
                // An intent: URI is always consumed, even when it cannot be parsed, so the WebView
                // never tries to load it.
                return true;
            }
        } catch (Throwable ignored) { }
        // Schemes not listed above, such as about or data, reach this line and are left to the
        // WebView.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILE_CHOOSER) {
            if (filePathCallback != null) {
                Uri[] results = null;
                // Cancelling the picker, or getting no data, leaves results null, which the
                // WebView treats as no file chosen.
                if (resultCode == RESULT_OK && data != null) {
                    Uri one = data.getData();
                    if (one != null) results = new Uri[]{one};
                    android.content.ClipData clip = data.getClipData();
                    // ClipData replaces the single URI when present; picking three files yields a
                    // three-element array built from the clip items.
                    if (clip != null && clip.getItemCount() > 0) {
                        results = new Uri[clip.getItemCount()];
                        for (int k = 0; k < results.length; k++) results[k] = clip.getItemAt(k).getUri();
                    }
                }
                try { filePathCallback.onReceiveValue(results); } catch (Throwable ignored) {}
                filePathCallback = null;
            }
        }
    }
    /**
     * Static and shared by every instance in the process; all access synchronizes on the list, and
     * weak references keep it from holding destroyed activities.
     */
    private static final java.util.List<java.lang.ref.WeakReference<WebViewActivity>> OPEN_WINDOWS = new java.util.ArrayList<>();

    private static void cleanupOpenWindows() {
        synchronized (OPEN_WINDOWS) {
            // Walks backwards so a removal only shifts entries that have already been visited.
            for (int i = OPEN_WINDOWS.size()-1; i >= 0; i--) {
                WebViewActivity a = OPEN_WINDOWS.get(i).get();
                if (a == null || a.isFinishing() || a.isDestroyed()) OPEN_WINDOWS.remove(i);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data directory suffix for WebView (API 28+)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // This must run before the first WebView in the process is created, which is why
                // it precedes setContentView; later instances throw here and the catch swallows
                // it.
                WebView.setDataDirectorySuffix("webproc");
            }
        } catch (Throwable ignored) {}
        setContentView(R.layout.activity_webview);
        // The lock is reentrant, so the nested synchronized block inside cleanupOpenWindows does
        // not deadlock.
        synchronized (OPEN_WINDOWS) {
            OPEN_WINDOWS.add(new java.lang.ref.WeakReference<>(this));
            cleanupOpenWindows();
        }

        webView = findViewById(R.id.webview);
        fullscreenContainer = findViewById(R.id.fullscreen_video_container);
        // hookup loading + error UI
        progress = findViewById(R.id.centerProgress);
        errorContainer = findViewById(R.id.errorContainer);
        btnRetry = findViewById(R.id.btnRetry);

        // ابقِ السكرين مفتوحة
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // أعطِ AudioManager للاستخدام في onResume/onDestroy بدل التهيئة هنا
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // يوجّه زر الصوت لستريم الميديا (طبيعي للعبة/فيديو)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Suppress App Open ads
        try { com.syrorex.welrofen.ads.AdsManager.setSuppressAppOpen(true); } catch (Throwable ignored) {}

        // Hide overlays initially
        if (progress != null) progress.setVisibility(View.GONE);
        if (errorContainer != null) errorContainer.setVisibility(View.GONE);

        // Launch extras read here are title and url; pip is read at the end of onCreate.
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        if (title != null) setTitle(title);
        // Normalize URL and show error if invalid
        final String finalUrl = (url==null? "" : url.trim());
        // An invalid URL shows the error overlay but setup continues, so the back handler and menu
        // still work.
        if (finalUrl.isEmpty() || !(finalUrl.startsWith("http://") || finalUrl.startsWith("https://"))) {
            if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
            if (progress != null) progress.setVisibility(View.GONE);
        }

        // إعداد WebSettings
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadsImagesAutomatically(true);
        // With multiple windows enabled, window.open and target=_blank links arrive at
        // onCreateWindow instead of loading in place.
        s.setSupportMultipleWindows(true);
        // Safe Browsing (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { s.setSafeBrowsingEnabled(true); } catch (Throwable ignored) {}
        }

        // Security hardening: disable file/content access & file URL access
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        try { s.setAllowFileAccessFromFileURLs(false); } catch (Throwable ignored) {}
        try { s.setAllowUniversalAccessFromFileURLs(false); } catch (Throwable ignored) {}

        // Mixed content policy: compat mode allows http media on https pages if needed
        try { s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); } catch (Throwable ignored) {}
        try { s.setOffscreenPreRaster(true); } catch (Throwable ignored) {}

        // اختياري: خفف الكاش أو خليه default
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // ارفع WebView لطبقة هاردوير لأداء أعلى
        try { webView.setLayerType(View.LAYER_TYPE_HARDWARE, null); } catch (Throwable ignored) {}

        // إبقاء الشاشة مضاءة أثناء المشاهدة
        webView.setKeepScreenOn(true);

        // كوكيز
        CookieManager.getInstance().setAcceptCookie(true);
        // تفعيل كوكيز الطرف الثالث
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // JS bridge: Android.postMessage
        try {
            // For a new instance the thread is always null here; the handler must exist before the
            // bridge is added, because postMessage posts to it.
            if (jsBridgeThread == null) {
                jsBridgeThread = new android.os.HandlerThread("web-js-bridge");
                jsBridgeThread.start();
                jsBridgeHandler = new android.os.Handler(jsBridgeThread.getLooper());
            }
            // Page script reaches the bridge under the name Android.
            webView.addJavascriptInterface(new AndroidBridge(this), "Android");
        } catch (Throwable ignored) {}

        // Retry button to reload the initial URL
        if (btnRetry != null) btnRetry.setOnClickListener(v -> {
            if (errorContainer != null) errorContainer.setVisibility(View.GONE);
            if (progress != null) progress.setVisibility(View.VISIBLE);
            // After a renderer crash webView is null, so the activity is recreated to inflate a
            // fresh WebView instead of reloading.
            if (webView == null) recreate(); else if (finalUrl != null) webView.loadUrl(finalUrl);
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each navigation clears a previous error, so a successful retry hides the
                // overlay.
                if (progress != null) progress.setVisibility(View.VISIBLE);
                if (errorContainer != null) errorContainer.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progress != null) progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Never load pages with invalid certificates
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures such as images are ignored; only a main-frame failure, or a
                // null request, replaces the page with the error overlay.
                if (request == null || request.isForMainFrame()) {
                    if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
                    if (progress != null) progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Show error UI only for HTTP error responses on the main frame
                if (request.isForMainFrame()) {
                    if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
                    if (progress != null) progress.setVisibility(View.GONE);
                }
            }
            // This overload is used on newer platforms and the String overload on older ones; both
            // go through handleSpecialSchemes so behaviour matches.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    Uri u = request != null ? request.getUrl() : null;
                    return handleSpecialSchemes(u);
                } catch (Throwable ignored) { return false; }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri u = url != null ? Uri.parse(url) : null;
                    return handleSpecialSchemes(u);
                } catch (Throwable ignored) { return false; }
            }


            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                try {
                    if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
                    if (progress != null) progress.setVisibility(View.GONE);
                    // Returning true keeps the app process alive, but the dead WebView cannot be
                    // reused, so it is detached, destroyed and the field nulled.
                    if (view != null) { ViewGroup p = (ViewGroup) view.getParent(); if (p != null) p.removeView(view); view.destroy(); }
                    webView = null;
                } catch (Throwable ignored) {}
                return true; // handled
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(android.webkit.PermissionRequest request) {
                try {
                    android.net.Uri origin = android.net.Uri.parse(request.getOrigin().toString());
                    // Only https origins or the listed local hosts can prompt; any other origin is
                    // denied without asking the user.
                    boolean secure = "https".equalsIgnoreCase(origin.getScheme()) || "localhost".equalsIgnoreCase(origin.getHost()) || "127.0.0.1".equals(origin.getHost()) || "10.0.2.2".equals(origin.getHost());
                    if (!secure) { request.deny(); return; }
                    // Ask the user each time; grant only on Allow
                    StringBuilder what = new StringBuilder();
                    // Turns each resource constant into readable words from its last dotted
                    // segment, for example android.webkit.resource.VIDEO_CAPTURE becomes video
                    // capture.
                    for (String r : request.getResources()) what.append(what.length() > 0 ? ", " : "").append(r.substring(r.lastIndexOf('.') + 1).replace('_', ' ').toLowerCase());
                    new android.app.AlertDialog.Builder(WebViewActivity.this)
                            .setTitle(origin.getHost())
                            .setMessage("Allow " + what + "?")
                            .setPositiveButton("Allow", (d, w) -> {
                                try {
                                    // Without the OS permissions the request is parked and
                                    // finished in onRequestPermissionsResult, which grants or
                                    // denies it after the system dialog closes.
                                    if (!hasMediaPermissions()) {
                                        pendingWebRtcPermissionRequest = request;
                                        requestMediaPermissions();
                                        return;
                                    }
                                    request.grant(request.getResources());
                                } catch (Throwable t) {
                                    try { request.deny(); } catch (Throwable ignored) {}
                                }
                            })
                            .setNegativeButton("Deny", (d, w) -> request.deny())
                            .setOnCancelListener(d -> request.deny())
                            .show();
                } catch (Throwable t) {
                    try { request.deny(); } catch (Throwable ignored) {}
                }
            }
            @Override
            public boolean onShowFileChooser(WebView webView, android.webkit.ValueCallback<Uri[]> cb, FileChooserParams fcp) {
                try {
                    // cancel any previous pending callback
                    if (filePathCallback != null) { try { filePathCallback.onReceiveValue(null); } catch (Throwable ignored) {} }
                    filePathCallback = cb;
                    Intent intent = null;
                    if (fcp != null) {
                        // createIntent builds a picker from the page's accept types; a plain
                        // GET_CONTENT is used when it returns null or no params are given.
                        intent = fcp.createIntent();
                        if (intent == null) intent = new Intent(Intent.ACTION_GET_CONTENT);
                    } else {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                    }
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // An unset type would match nothing, so any type is allowed by default.
                    if (intent.getType() == null) intent.setType("*/*");
                    try {
                        startActivityForResult(intent, REQ_FILE_CHOOSER);
                        return true;
                    } catch (Throwable t) {
                        // If no picker activity exists, the callback is answered with null at once
                        // so the page is not left waiting.
                        try { filePathCallback.onReceiveValue(null); } catch (Throwable ignored) {}
                        filePathCallback = null;
                        return false;
                    }
                } catch (Throwable t) { return false; }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try {
                    // Try to discover the URL the user intended to open
                    WebView.HitTestResult hit = view.getHitTestResult();
                    String target = hit != null ? hit.getExtra() : null;
                    if (target != null && target.startsWith("http")) {
                        Intent i = new Intent(WebViewActivity.this, WebViewActivity.class);
                        i.putExtra("title", target);
                        i.putExtra("url", target);
                        // NEW_DOCUMENT with MULTIPLE_TASK gives every opened window its own task,
                        // which showTabsDialog relies on to bring a window forward.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(i);
                    } else {
                        // For script-opened windows with no link under the touch, a throwaway
                        // WebView is handed back to capture the first URL it starts loading.
                        WebView popup = new WebView(WebViewActivity.this);
                        popup.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageStarted(WebView v, String startUrl, Bitmap favicon) {
                                try {
                                    Intent i = new Intent(WebViewActivity.this, WebViewActivity.class);
                                    i.putExtra("title", startUrl);
                                    i.putExtra("url", startUrl);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    startActivity(i);
                                } catch (Throwable ignored) {}
                                // The captured URL has already been handed to a new activity, so
                                // the popup stops and is destroyed immediately.
                                try { v.stopLoading(); v.destroy(); } catch (Throwable ignored) {}
                            }
                        });
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(popup);
                        resultMsg.sendToTarget();
                    }
                    return true;
                } catch (Throwable t) {
                    return false;
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is active is refused at once through its
                // own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;

                // Saved before changing anything so exitFullscreenIfNeeded can restore the exact
                // earlier state.
                originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = getRequestedOrientation();

                fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                fullscreenContainer.setVisibility(View.VISIBLE);

                // وضع ملء الشاشة
                enterImmersiveMode(getWindow());

                // خله يحاكي سنسور الحساس تلقائيًا
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            @Override
            public void onHideCustomView() {
                exitFullscreenIfNeeded();
            }
        });

        // Downloads: open via external apps, fall back to DownloadManager
        try {
            // Downloads first go to any app that can view the URL; only when none exists is a
            // DownloadManager request queued with a notification shown on completion.
            webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                } catch (Throwable t) {
                    try {
                        android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        if (dm != null) {
                            android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(Uri.parse(downloadUrl));
                            req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            dm.enqueue(req);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        // Back press handling via OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first leaves fullscreen, then walks page history, and only then leaves the
                // activity.
                if (customView != null) {
                    exitFullscreenIfNeeded();
                    return;
                }
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling this callback first keeps super.onBackPressed from dispatching
                    // straight back into it, so the default back action runs.
                    setEnabled(false);
                    WebViewActivity.super.onBackPressed();
                }
            }
        });

        // Long-press on link opens it in a new window (WebViewActivity)
        try {
            webView.setOnLongClickListener(v -> {
                WebView.HitTestResult hit = webView.getHitTestResult();
                // Only plain links and image links are handled; other long presses return false
                // and keep the WebView's default behaviour.
                if (hit != null && (hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    String link = hit.getExtra();
                    if (link != null && link.startsWith("http")) {
                        Intent i = new Intent(this, WebViewActivity.class);
                        i.putExtra("title", link);
                        i.putExtra("url", link);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(i);
                        // Returning true consumes the press so the WebView does not also start its
                        // own selection or menu.
                        return true;
                    }
                }
                return false;
            });
        } catch (Throwable ignored) {}

        // Load URL only if we have a valid http(s) URL after trimming; else show error
        if (finalUrl != null && !finalUrl.isEmpty() && (finalUrl.startsWith("http://") || finalUrl.startsWith("https://"))) {
            // Connectivity is checked once, at start; when offline the error overlay appears and
            // the user can retry later.
            if (isOnline()) {
                webView.loadUrl(finalUrl);
            } else {
                if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
                if (progress != null) progress.setVisibility(View.GONE);
            }
        } else {
            if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
            if (progress != null) progress.setVisibility(View.GONE);
        }

        // لو اتفتح بـ extra=pip، فعّل PIP بعد نص ثانية
        if (getIntent().getBooleanExtra("pip", false)) {
            // Posted through the WebView with a 500 ms delay instead of being called directly.
            webView.postDelayed(this::enterPipSafe, 500);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Item ids 1 to 7 here are the same ids matched in onPrepareOptionsMenu and
        // onOptionsItemSelected.
        menu.add(0, 1, 0, "Back");
        menu.add(0, 2, 1, "Forward");
        menu.add(0, 3, 2, "Reload");
        menu.add(0, 4, 3, "Find in page");
        menu.add(0, 5, 4, "Open in external app");
        // initial label, will be refreshed on prepare
        menu.add(0, 6, 5, "Tabs (0)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Picture-in-picture is offered only on API 26 and above, matching the version check
            // in enterPipSafe.
            menu.add(0, 7, 6, "Picture-in-Picture");
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        android.view.MenuItem tabs = menu.findItem(6);
        // Recomputed each time the menu opens, after pruning dead entries, so the label counts
        // live windows across all tasks.
        int count = getOpenWindowsCount();
        if (tabs != null) tabs.setTitle("Tabs ("+count+")");
        android.view.MenuItem back = menu.findItem(1);
        // findItem(1) and findItem(2) cannot return null because onCreateOptionsMenu always adds
        // both.
        back.setEnabled(webView != null && webView.canGoBack());
        android.view.MenuItem fwd = menu.findItem(2);
        fwd.setEnabled(webView != null && webView.canGoForward());
        return super.onPrepareOptionsMenu(menu);
    }

    private int getOpenWindowsCount() {
        cleanupOpenWindows();
        synchronized (OPEN_WINDOWS) {
            return OPEN_WINDOWS.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case 1: if (webView != null && webView.canGoBack()) webView.goBack(); return true;
            case 2: if (webView != null && webView.canGoForward()) webView.goForward(); return true;
            case 3: if (webView != null) webView.reload(); return true;
            case 4: showFindDialog(); return true;
            case 5: openInExternal(); return true;
            case 6: showTabsDialog(); return true;
            case 7: enterPipSafe(); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFindDialog() {
        final android.widget.EditText input = new android.widget.EditText(this);
        new android.app.AlertDialog.Builder(this)
                .setTitle("Find in page")
                .setView(input)
                .setPositiveButton("Find", (d,w)->{
                    String q = input.getText()==null? "" : input.getText().toString();
                    try {
                        // Use JS window.find if available; fallback no-op otherwise
                        String js = "javascript:(function(){try{if(window.find){window.find('"+(q!=null?q:"" ).replace("\\","\\\\").replace("'","\\'")+"');}else{}}catch(e){}})()";
                        webView.evaluateJavascript(js, null);
                    } catch (Throwable ignored) {}
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void openInExternal() {
        try {
            String cur = webView.getUrl();
            // A null URL means nothing has loaded yet, so there is nothing to hand off.
            if (cur == null) return;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cur)));
        } catch (Throwable ignored) {}
    }

    private void showTabsDialog() {
        cleanupOpenWindows();
        java.util.ArrayList<WebViewActivity> list = new java.util.ArrayList<>();
        java.util.ArrayList<String> titles = new java.util.ArrayList<>();
        // The live instances and their titles are copied under the lock; the dialog is built
        // afterwards without holding it.
        synchronized (OPEN_WINDOWS) {
            for (java.lang.ref.WeakReference<WebViewActivity> wr : OPEN_WINDOWS) {
                WebViewActivity a = wr.get();
                if (a != null && !a.isFinishing() && !a.isDestroyed()) {
                    list.add(a);
                    // The activity title normally comes from the title extra set in onCreate; the
                    // URL or Window is used only when it is null.
                    String t = a.getTitle() != null ? a.getTitle().toString() : (a.webView!=null? a.webView.getUrl() : "Window");
                    titles.add(t);
                }
            }
        }
        if (titles.isEmpty()) return;
        new android.app.AlertDialog.Builder(this)
                .setTitle("Open tabs")
                .setItems(titles.toArray(new String[0]), (d, which) -> {
                    try {
                        WebViewActivity w = list.get(which);
                        // Picking the current window does nothing; any other choice moves that
                        // window's own task to the front.
                        if (w == this) return;
                        // Each window is its own document task: bring the selected one's task forward
                        for (android.app.ActivityManager.AppTask t : ((android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE)).getAppTasks()) {
                            if (t.getTaskInfo().persistentId == w.getTaskId()) t.moveToFront();
                        }
                    } catch (Throwable ignored) {}
                })
                .setNegativeButton("Close tab", (d,w)-> finish())
                .show();
    }
    private void enterPipSafe() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                android.app.PictureInPictureParams.Builder b = new android.app.PictureInPictureParams.Builder();
                // Requests a fixed 16:9 window; failures such as unsupported devices are
                // swallowed, so the menu item then does nothing.
                b.setAspectRatio(new android.util.Rational(16, 9));
                enterPictureInPictureMode(b.build());
            } catch (Throwable ignored) {}
        }
    }
    @Override
    public void onPictureInPictureModeChanged(boolean isInPip) {
        super.onPictureInPictureModeChanged(isInPip);
        // Overlays are hidden on entering PiP and are not restored when it ends.
        if (isInPip) {
            try {
                // في وضع PIP خلي واجهة اللودر/الأخطاء مخفية
                if (progress != null) progress.setVisibility(View.GONE);
                if (errorContainer != null) errorContainer.setVisibility(View.GONE);
            } catch (Throwable ignored) {}
        }
    }
    /// ==============
    /// Fullscreen Helpers
    /// ==============
    private void enterImmersiveMode(Window w) {
        View decor = w.getDecorView();
        // Sticky immersive hides the status and navigation bars, and a swipe shows them briefly;
        // the layout flags keep content from resizing as the bars appear.
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    private void exitFullscreenIfNeeded() {
        // Returns at once when not in fullscreen, so back handling, onHideCustomView and onDestroy
        // can call it unconditionally.
        if (customView == null) return;

        fullscreenContainer.removeView(customView);
        fullscreenContainer.setVisibility(View.GONE);

        getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        setRequestedOrientation(originalOrientation);

        if (customViewCallback != null) {
            // Notifying the callback tells the page it has left fullscreen; skipping it leaves the
            // page's state out of step with the screen.
            customViewCallback.onCustomViewHidden();
        }
        customView = null;
        customViewCallback = null;
    }

    /// ==============
    /// Lifecycle
    /// ==============
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView's timers and media state on every return to the foreground.
        if (webView != null) webView.onResume();
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // A new focus request is built on every resume, replacing the stored one;
                    // onDestroy abandons only the last stored request.
                    audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setOnAudioFocusChangeListener(afChangeListener)
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(false)
                    .build();
                    audioManager.requestAudioFocus(audioFocusRequest);
                } catch (Throwable ignored) {}
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Fullscreen is undone first so the window and the page are reset before the WebView is
        // destroyed.
        if (customView != null) exitFullscreenIfNeeded();
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } catch (Throwable ignored) {}
            }
        }
        // Unregister from open windows and clean list
        synchronized (OPEN_WINDOWS) {
            for (int i = OPEN_WINDOWS.size()-1; i >= 0; i--) {
                WebViewActivity a = OPEN_WINDOWS.get(i).get();
                // Removes this instance and any cleared references in one backward pass.
                if (a == null || a == this) {
                    OPEN_WINDOWS.remove(i);
                }
            }
        }
        // quitSafely finishes messages that are already due, then stops; nulling the handler makes
        // late bridge calls return early.
        try { if (jsBridgeThread != null) { jsBridgeThread.quitSafely(); jsBridgeThread = null; jsBridgeHandler = null; } } catch (Throwable ignored) {}
        // Remove WebView properly; a recreated activity inflates its own
        if (webView != null) {
            // Detaching before destroy keeps the view hierarchy from holding a destroyed WebView;
            // after a renderer crash the field is null and this block is skipped.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

}
