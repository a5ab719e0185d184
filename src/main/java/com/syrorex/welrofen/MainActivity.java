/*
 * Shows content links filtered by language, country and category, narrowed by a search box or by
 * voice, and opens a tapped link after handing control to the ads code. Spinner and text changes
 * post a delayed refresh(). It resolves the filters, loads registry entries and sorts them by
 * recommendation score. It shows them, may merge results from a remote search service, and then
 * checks the URLs in the background. Two version counters make late background results drop
 * themselves. The same screen also runs a local HTTP server, a reminder bell, deep-link handling
 * and projection to an external display. It also drives a front-camera brightness strip that is
 * started in onResume, analysed on its own HandlerThread, and stopped in onPause, onDestroy and
 * when the surface is destroyed.
 */
package com.syrorex.welrofen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.welrofen.monetization.Monetization;
import com.syrorex.welrofen.projection.ExternalDisplayHelper;
import com.syrorex.welrofen.projection.ProjectorPresentation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Spinner spLanguage, spCountry, spCategory;
    private EditText etSearch;
    private ImageButton btnVoice;
    private ImageButton btnNotify;
    private ListView listView;
    /**
     * Kept so onDestroy can stop the server that onCreate starts on a background thread.
     */
    private SimpleHttpServer httpServer;
    private ActivityResultLauncher<Intent> speechLauncher;
    private LinkListAdapter listAdapter;
    /**
     * Makes onWindowFocusChanged load the banner only once, on the first focus gain where loading
     * does not throw.
     */
    private boolean bannerLoadedOnce = false;
    /**
     * Raised before every UrlFilter run. Each callback captured the value it started with and
     * drops its result if a newer run has begun since. A merge of remote results raises it too, so
     * the validation started by refresh() no longer overwrites the merged list.
     */
    private volatile int filterVersion = 0;
    /**
     * Raised at the start of every refresh(). fetchRemoteAndMerge captures it and discards remote
     * results if the user has searched again before they arrive.
     */
    private int searchVersion = 0;
    /**
     * Holds exactly what was last passed to the adapter. The item click handler indexes into it by
     * list position, so it has to be changed together with listAdapter.setItems.
     */
    private final List<AppContentRegistry.ContentLink> current = new ArrayList<>();

    private static final int REQ_SPEECH = 42;
    private static final int REQ_POST_NOTIFICATIONS = 5001;
    private static final int REQ_CAMERA_STRIP = 5012;
    // Live camera brightness strip
    private SurfaceView cameraStrip;
    private TextView cameraHintView;
    /**
     * Set only when the strip view exists. startCameraStrip gives up if it is null.
     */
    private SurfaceHolder cameraHolder;
    /**
     * Non-null only while a preview session is open. stopCameraStrip releases it and sets it back
     * to null.
     */
    private Camera camera;
    /**
     * Created lazily by startCameraStrip and quit and cleared by stopCameraStrip, so each camera
     * session gets a fresh analysis thread.
     */
    private HandlerThread camThread;
    /**
     * Runs frame analysis off the camera callback. The preview callback reads it into a local and
     * returns the buffer unanalysed when it is null.
     */
    private Handler camHandler;
    // EMA brightness and smoothing
    private double camEma = -1.0;
    /**
     * Smoothed size of the change in mean luma between analysed frames, used as a rough motion
     * measure shown in the hint.
     */
    private double camMotionEma = 0.0;
    /**
     * Smoothed share, in percent, of sampled chroma pairs that pass the red test in the frame
     * callback.
     */
    private double camRedPct = 0.0;
    /**
     * Mean luma of the previous analysed frame. The value -1 makes the first motion difference
     * zero.
     */
    private double lastLumaAvg = -1.0;
    // Lower processing cost by skipping frames
    private int frameSkip = 0;

    /**
     * Main-thread handler used to debounce refresh() and nothing else here.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can cancel any refresh that is already pending
     * before a new one is posted.
     */
    private final Runnable refreshRunnable = this::refresh;

    // Runtime request holder
    private static final int REQ_RECORD_AUDIO = 5022;
    /**
     * Set when the mic is tapped before RECORD_AUDIO is granted. onRequestPermissionsResult
     * relaunches voice input only if it is set, and it is cleared either way.
     */
    private boolean pendingVoiceAfterPermission = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Initialize Monetization
        try { com.syrorex.welrofen.monetization.Monetization.init(MainActivity.this); } catch (Throwable ignored) {}

        // Debug-only StrictMode
        try {
            // StrictMode is turned on only for builds with the debuggable flag, and its penalty is
            // logging only, so violations never crash the app.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder()
                        .detectAll()
                        .penaltyLog()
                        .build());
                android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder()
                        .detectAll()
                        .penaltyLog()
                        .build());
            }
        } catch (Throwable ignored) {}

        spLanguage = findViewById(R.id.spLanguage);
        spCountry  = findViewById(R.id.spCountry);
        spCategory = findViewById(R.id.spCategory);
        etSearch   = findViewById(R.id.etSearch);
        btnVoice   = findViewById(R.id.btnVoice);
        btnNotify  = findViewById(R.id.btnNotify);
        ImageButton btnHealth = findViewById(R.id.btnHealth);
        ImageButton btnVideoChat = findViewById(R.id.btnVideoChat);
        ImageButton btnDialer = findViewById(R.id.btnDialer);
        listView   = findViewById(R.id.list);
        cameraStrip = findViewById(R.id.cameraStrip);
        cameraHintView = findViewById(R.id.cameraHint);

        // Ensure mic is visible on launch
        try { if (btnVoice != null) btnVoice.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
        try { if (btnNotify != null) btnNotify.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
        if (btnHealth != null) try { btnHealth.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
        if (btnVideoChat != null) try { btnVideoChat.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
        if (btnDialer != null) try { btnDialer.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}

        // Camera strip init and callback for surface lifecycle
        if (cameraStrip != null) {
            cameraHolder = cameraStrip.getHolder();
            try {
                // Only destruction is handled: it stops the preview so the camera does not keep
                // drawing to a surface that is gone. Starting is left to onResume and to the
                // permission result.
                cameraHolder.addCallback(new SurfaceHolder.Callback() {
                    @Override public void surfaceCreated(SurfaceHolder holder) {}
                    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
                    @Override public void surfaceDestroyed(SurfaceHolder holder) { stopCameraStrip(); }
                });
            } catch (Throwable ignored) {}
            // start hidden; will show when permission granted and camera opens
            setCameraStripVisible(false);
            // Asked once, here; onResume starts the strip only when the camera is allowed.
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // On a grant, onRequestPermissionsResult starts the strip straight away. On a
                // denial it shows a toast.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQ_CAMERA_STRIP);
            }
        }

        // Wire AdView reference for consent & banner
        com.google.android.gms.ads.AdView adView = findViewById(R.id.adView);
        try {
            // Init runs once now and again inside the consent callback. That callback also
            // preloads an interstitial and loads the banner into adView. The interstitial and
            // app-open preloads below run without waiting for consent.
            com.syrorex.welrofen.ads.AdsManager.initIfValid(MainActivity.this);
            // Gather consent first, then init/preload
            com.syrorex.welrofen.ads.Consent.gather(MainActivity.this, () -> {
                com.syrorex.welrofen.ads.AdsManager.initIfValid(MainActivity.this);
                com.syrorex.welrofen.ads.AdsManager.preloadInterstitial(MainActivity.this, com.syrorex.welrofen.ads.AdsIds.interstitialPrimary(MainActivity.this));
                com.syrorex.welrofen.ads.AdsManager.loadBanner(adView);
            });
            // Preload interstitial + app open
            com.syrorex.welrofen.ads.AdsManager.preloadInterstitial(MainActivity.this, com.syrorex.welrofen.ads.AdsIds.interstitialPrimary(MainActivity.this));
            com.syrorex.welrofen.ads.AdsManager.preloadAppOpen(MainActivity.this, com.syrorex.welrofen.ads.AdsIds.appOpen(MainActivity.this));
        } catch (Throwable ignored) {}

        // Populate spinners
        ArrayList<String> langs = new ArrayList<>(AppContentRegistry.getLanguageKeys());
        // Languages are shown alphabetically. English is preselected, matched without regard to
        // case. If there is no English key, the adapter's first entry stays selected.
        java.util.Collections.sort(langs);
        ArrayAdapter<String> langAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, langs);
        spLanguage.setAdapter(langAdapter);

        // Set default to English if available
        int enIdx = -1;
        for (int i = 0; i < langAdapter.getCount(); i++) {
            String s = langAdapter.getItem(i);
            if (s != null && s.equalsIgnoreCase("English")) { enIdx = i; break; }
        }
        if (enIdx >= 0) spLanguage.setSelection(enIdx);

        // Country spinner with 'All Countries' default at index 0
        ArrayList<String> ctryItems = new ArrayList<>(AppContentRegistry.getCountryKeys());
        java.util.Collections.sort(ctryItems);
        // Inserted after sorting so it always stays at index 0. refresh() and fetchRemoteAndMerge
        // treat this label as "no country chosen".
        ctryItems.add(0, "All Countries");
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ctryItems);
        spCountry.setAdapter(countryAdapter);
        spCountry.setSelection(0);

        AppContentRegistry.Category[] cats = AppContentRegistry.Category.values();
        java.util.List<String> catNames = new java.util.ArrayList<>();
        // Spinner entries are the enum constant names, which is why refresh() can turn the
        // selected text back into a Category with valueOf.
        for (AppContentRegistry.Category c : cats) catNames.add(c.name());
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, catNames);
        spCategory.setAdapter(catAdapter);

        // ListView with adapter (uses instance field)
        listAdapter = new LinkListAdapter(this);
        listView.setAdapter(listAdapter);

        // Debounces spinner changes. Each selection cancels the pending refresh and reposts it
        // after 200 ms, so three quick changes cause a single refresh. refresh() also depends on
        // this listener: its own setSelection calls fire it, and that is how refresh reruns after
        // moving a spinner.
        AdapterView.OnItemSelectedListener refreshListener = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                uiHandler.removeCallbacks(refreshRunnable);
                uiHandler.postDelayed(refreshRunnable, 200);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
        spLanguage.setOnItemSelectedListener(refreshListener);
        spCountry.setOnItemSelectedListener(refreshListener);
        spCategory.setOnItemSelectedListener(refreshListener);

        // Typing is debounced by 300 ms the same way, so a refresh runs once the user pauses
        // rather than on every keystroke.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                uiHandler.removeCallbacks(refreshRunnable);
                uiHandler.postDelayed(refreshRunnable, 300);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Register the speech launcher before the activity is started
        initVoiceLauncher();

        // Mic button wiring (voice -> search + commands)
        if (btnVoice != null) {
            btnVoice.setOnClickListener(v -> startVoiceInput());
        }

        ImageButton btnGlobeSearch = findViewById(R.id.btnGlobeSearch);
        if (btnGlobeSearch != null) {
            // Tap opens the search screen. A long press only shows a toast.
            btnGlobeSearch.setOnClickListener(v -> {
                try { startActivity(new Intent(MainActivity.this, com.syrorex.welrofen.search.SearchActivity.class)); } catch (Throwable ignored) {}
            });
            btnGlobeSearch.setOnLongClickListener(v -> { android.widget.Toast.makeText(MainActivity.this, getString(R.string.open_device_commands), android.widget.Toast.LENGTH_SHORT).show(); return true; });
        }

        // Bell toggle icon for reminders
        SharedPreferences prefs = getSharedPreferences("ui_prefs", MODE_PRIVATE);
        boolean bellOn = prefs.getBoolean("bell_on", false);
        updateBellIcon(btnNotify, bellOn);
        if (btnNotify != null) {
            btnNotify.setOnClickListener(v -> {
                // Reads the stored value on every click rather than using the startup value
                // captured above, so repeated taps keep toggling correctly.
                boolean current = prefs.getBoolean("bell_on", false);
                boolean next = !current;
                prefs.edit().putBoolean("bell_on", next).apply();
                updateBellIcon(btnNotify, next);
                if (next) {
                    // ON → schedule reminder (ask permission on Android 13+)
                    ensureNotificationPermissionAndSchedule();
                } else {
                    // OFF → cancel reminders
                    ReminderManager.cancelReminders(MainActivity.this);
                    android.widget.Toast.makeText(MainActivity.this, getString(R.string.reminder_cancelled), android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (btnHealth != null) {
            btnHealth.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, com.syrorex.welrofen.CameraHealthActivity.class)));
        }

        if (btnVideoChat != null) {
            btnVideoChat.setOnClickListener(v -> launchVideoChatDialog());
        }

        if (btnDialer != null) {
            btnDialer.setOnClickListener(v -> {
                try { startActivity(new Intent(MainActivity.this, com.syrorex.welrofen.DialerActivity.class)); } catch (Throwable ignored) {}
            });
        }

        // Click to open channel/link
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Rejects positions outside current, which can happen if the list changed after the
            // tap was delivered. The "no results" placeholder has an empty URL, so tapping it does
            // nothing.
            if (position < 0 || position >= current.size()) return;
            AppContentRegistry.ContentLink item = current.get(position);
            if (item.url != null && !item.url.isEmpty()) {
                // Track click for recommendations
                RecommendationManager.recordClick(MainActivity.this, item.url);
                // Record reminder click
                try { ReminderManager.recordClick(MainActivity.this, item.title, item.url); } catch (Throwable ignored) {}
                // Optional interstitial before navigation
                com.syrorex.welrofen.ads.AdsManager.showInterstitialOr(
                        MainActivity.this,
                        () -> ChannelController.openChannel(MainActivity.this, item.title, item.url)
                );
            }
        });

        // Start local remote-control HTTP server
        final SimpleHttpServer server = httpServer = new SimpleHttpServer(MainActivity.this); // onDestroy can stop it
        // start() runs on a plain thread, keeping it off the main thread. The outcome reaches the
        // user only through runOnUiThread toasts. The success toast builds the address from
        // getLocalIp and port 8088 and is skipped when no local IP is found.
        new Thread(() -> {
            try {
                server.start();
                String ip = SimpleHttpServer.getLocalIp();
                if (ip != null) {
                    final String url = "http://" + ip + ":8088";
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            getString(R.string.remote_server_url_format, url),
                            Toast.LENGTH_LONG).show());
                }
            } catch (Throwable e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        getString(R.string.remote_server_failed, String.valueOf(e.getMessage())),
                        Toast.LENGTH_SHORT).show());
            }
        }).start();

        // Initial population
        try { uiHandler.removeCallbacks(refreshRunnable); uiHandler.postDelayed(refreshRunnable, 100); } catch (Throwable ignored) {}

        // Handle deep links in current intent
        try { handleDeepLinks(getIntent()); } catch (Throwable ignored) {}

        // ---- Projection wiring ----
        android.widget.ImageButton btnProject = findViewById(R.id.btnProject);
        // The helper exists only when the project button is in the layout. onAvailable creates and
        // shows a presentation on the new display if none exists yet, and onGone dismisses it. The
        // helper is started in onStart and stopped in onStop.
        if (btnProject != null) {
            try {
                extHelper = new ExternalDisplayHelper(MainActivity.this, new ExternalDisplayHelper.Callback() {
                    @Override public void onAvailable(android.view.Display display) {
                        if (presentation == null) {
                            presentation = new ProjectorPresentation(MainActivity.this, display, null);
                            try { presentation.show(); } catch (Throwable ignored) {}
                        }
                    }
                    @Override public void onGone() { dismissPresentation(); }
                });
            } catch (Throwable ignored) {}

            // The dialog offers four routes. Wired plays currentMediaUrl() only if an
            // external-display presentation already exists, and otherwise asks the user to
            // connect. Cast opens the system cast settings, and hologram and cinema each open
            // their own activity.
            btnProject.setOnClickListener(v -> {
                try {
                    new com.syrorex.welrofen.projection.ProjectDialogFragment(new com.syrorex.welrofen.projection.ProjectDialogFragment.Listener() {
                        @Override public void onChooseWired() {
                            if (presentation != null) {
                                String url = currentMediaUrl();
                                presentation.play(url);
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.projector_connect_prompt), Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override public void onChooseCast() {
                            // Route to system Cast Settings
                            try { startActivity(new Intent("android.settings.CAST_SETTINGS")); } catch (Throwable ignored) {}
                        }
                        @Override public void onChooseHologram() {
                            try { startActivity(new Intent(MainActivity.this, com.syrorex.welrofen.hologram.HologramControlActivity.class)); } catch (Throwable ignored) {}
                        }
                        @Override public void onChooseCinema() {
                            try { startActivity(new Intent(MainActivity.this, com.syrorex.welrofen.cinema.CinemaLinkActivity.class)); } catch (Throwable ignored) {}
                        }
                    }).show(getSupportFragmentManager(), "proj");
                } catch (Throwable ignored) {}
            });
        }
    }

    private void initVoiceLauncher() {
        // Uses only the first match, which RecognizerIntent ranks as the most likely.
        // CommandRouter gets the first chance, and a true result ends handling. If it returns
        // false or throws, the text goes into the search box, and its TextWatcher then schedules a
        // refresh. Putting the cursor at the end lets the user keep typing after the spoken words.
        speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                java.util.ArrayList<String> matches = result.getData().getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && !matches.isEmpty()) {
                    String spoken = matches.get(0);
                    // Try handling device commands first
                    try { if (CommandRouter.handle(MainActivity.this, spoken)) return; } catch (Throwable ignored) {}
                    // Fallback: set search box
                    etSearch.setText(spoken);
                    etSearch.setSelection(etSearch.getText().length());
                }
            }
        });
    }

    /**
     * On API 33 and higher without POST_NOTIFICATIONS, this asks for the permission and returns.
     * Scheduling then continues in onRequestPermissionsResult if the permission is granted. Older
     * versions schedule straight away. Any exception shows the "permission needed" toast instead
     * of the "scheduled" one.
     */
    private void ensureNotificationPermissionAndSchedule() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
                    return;
                }
            }
            ReminderManager.scheduleSmartReminder(MainActivity.this);
            android.widget.Toast.makeText(MainActivity.this, getString(R.string.reminder_scheduled), android.widget.Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            android.widget.Toast.makeText(MainActivity.this, getString(R.string.reminder_permission_needed), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void startVoiceInput() {
        try {
            // Without the mic permission, the pending flag records the tap, and the request's
            // result relaunches this method once it is granted.
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                pendingVoiceAfterPermission = true;
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
                return;
            }
            android.content.Intent intent = new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // The device locale as a BCP 47 tag, such as "en-US", is used both as the recognition
            // language and as the preferred language.
            String lang = java.util.Locale.getDefault().toLanguageTag();
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, lang);
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_prompt));
            if (speechLauncher == null) initVoiceLauncher();
            speechLauncher.launch(intent);
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(MainActivity.this, getString(R.string.voice_input_unavailable), android.widget.Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            android.widget.Toast.makeText(MainActivity.this, getString(R.string.voice_input_unavailable), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void openInMaps(String query) {
        com.syrorex.welrofen.maps.MapRouter.openSearch(this, query);
    }

    private void handleDeepLinks(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        String scheme = data.getScheme();
        String host = data.getHost();
        String url = data.toString();
        try {
            if ("geo".equalsIgnoreCase(scheme)) {
                startActivity(new Intent(Intent.ACTION_VIEW, data));
                return;
            }
            if ("welrofen".equalsIgnoreCase(scheme) && "play".equalsIgnoreCase(host)) {
                String title = data.getQueryParameter("title");
                String target = data.getQueryParameter("url");
                if (target != null && !target.isEmpty()) {
                    // A play link without a url parameter is consumed but opens nothing.
                    ChannelController.openChannel(MainActivity.this, title != null && !title.isEmpty() ? title : target, target);
                }
                return;
            }
            if (host != null && (host.contains("maps.google.") || host.contains("google.com")) && url.contains("/maps")) {
                String qp = data.getQueryParameter("q");
                // The q parameter is preferred. Without it, a path ending in /maps/place/Paris
                // gives "Paris" from the last segment.
                String name = (qp != null && !qp.isEmpty()) ? qp : data.getLastPathSegment();
                if (name != null && !name.isEmpty()) {
                    openInMaps(name);
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls see this link rather than the
        // one that launched the activity.
        setIntent(intent);
        try { handleDeepLinks(intent); } catch (Throwable ignored) {}
    }

    private void updateBellIcon(ImageButton btn, boolean on) {
        if (btn == null) return;
        int res = on ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off;
        try { btn.setImageResource(res); } catch (Throwable ignored) {}
    }

    /**
     * Works in two phases. First it finds language, country and category words in the query. If
     * that means moving a spinner, it moves it and returns, letting the spinner listener run
     * refresh again. Otherwise it strips those words from the query, loads and sorts registry
     * results, and shows them. It then starts the remote merge and the URL check, both guarded by
     * version counters.
     */
    private void refresh() {
        searchVersion++; // remote results still in flight belong to an earlier search
        String q = etSearch.getText() != null ? etSearch.getText().toString().trim() : "";
        // Lower-cased with Locale.ROOT so matching does not change with the device language.
        String qLower = q.toLowerCase(Locale.ROOT);

        // Determine selections
        String selLang = (String) spLanguage.getSelectedItem();
        String selCountry = (String) spCountry.getSelectedItem();
        String selCat  = (String) spCategory.getSelectedItem();

        String langToUse = selLang;
        int langIdx = -1;
        // If question mentions a language, switch
        for (int i = 0; i < spLanguage.getCount(); i++) {
            // Options are scanned in adapter order and the first one contained in the query wins.
            // For example, "english news" selects English.
            String opt = (String) spLanguage.getItemAtPosition(i);
            if (opt != null && !opt.isEmpty() && qLower.contains(opt.toLowerCase(Locale.ROOT))) {
                langToUse = opt; langIdx = i; break;
            }
        }
        String ctryToUse = selCountry;
        String catToUse  = selCat;
        int ctryIdx = -1;
        int catIdx = -1;

        // If question mentions a country ("All Countries" ignored), switch
        for (int i = 0; i < spCountry.getCount(); i++) {
            String opt = (String) spCountry.getItemAtPosition(i);
            // The catch-all label is skipped, so only real country names can come from the query.
            if (opt == null || "All Countries".equals(opt)) continue;
            if (qLower.contains(opt.toLowerCase(Locale.ROOT))) { ctryToUse = opt; ctryIdx = i; break; }
        }

        // If question mentions a category, switch spinner; otherwise infer from keywords
        for (int i = 0; i < spCategory.getCount(); i++) {
            String opt = (String) spCategory.getItemAtPosition(i);
            if (opt == null) continue;
            // Category options are enum names such as NEWS, compared in lower case, so "best news
            // today" matches NEWS.
            if (qLower.contains(opt.toLowerCase(Locale.ROOT))) { catToUse = opt; catIdx = i; break; }
        }
        // These checks run only when no category name appeared word for word. Order decides ties,
        // so "live news" gives NEWS because news is tested first. The strings set here are later
        // passed to Category.valueOf, so each has to match a constant name exactly. With no
        // keyword, catToUse stays the selected category and the loop below just finds its own
        // index.
        if (catIdx == -1) {
            // Attempt simple inference from common words
            if (qLower.contains("news")) catToUse = "NEWS";
            else if (qLower.contains("live")) catToUse = "LIVE";
            else if (qLower.contains("educat")) catToUse = "EDUCATION";
            else if (qLower.contains("health")) catToUse = "HEALTH";
            else if (qLower.contains("music")) catToUse = "MUSIC";
            else if (qLower.contains("sport")) catToUse = "SPORTS";
            else if (qLower.contains("movie") || qLower.contains("film")) catToUse = "MOVIES";
            else if (qLower.contains("social")) catToUse = "SOCIAL";
            else if (qLower.contains("game")) catToUse = "GAMES";
            else if (qLower.contains("business") || qLower.contains("biz")) catToUse = "BUSINESS";
            else if (qLower.contains("econom")) catToUse = "ECONOMIC";

            // Find the spinner position of the inferred (or selected) category
            for (int i = 0; i < spCategory.getCount(); i++) {
                String opt = (String) spCategory.getItemAtPosition(i);
                if (opt != null && opt.equalsIgnoreCase(catToUse)) { catIdx = i; break; }
            }
        }

        // If any spinner changed programmatically due to question, rebind on next pass
        boolean selectionChanged = false;
        if (langIdx >= 0 && !langToUse.equals(selLang)) {
            spLanguage.setSelection(langIdx);
            selectionChanged = true;
        }
        if (ctryIdx >= 0 && !ctryToUse.equals(selCountry)) { spCountry.setSelection(ctryIdx); selectionChanged = true; }
        if (catIdx >= 0 && !catToUse.equals(selCat)) { spCategory.setSelection(catIdx); selectionChanged = true; }
        if (selectionChanged) {
            // Let spinner events update, then come back and filter
            return;
        }

        // Clean query of matched entities to improve relevance
        if (langToUse != null && !langToUse.isEmpty()) q = removeIgnoreCase(q, langToUse).trim();
        if (ctryToUse != null && !"All Countries".equals(ctryToUse)) q = removeIgnoreCase(q, ctryToUse).trim();
        if (catToUse != null && !catToUse.isEmpty()) q = removeIgnoreCase(q, catToUse).trim();

        // Cleared before the early returns below, so those paths show an empty list rather than
        // stale items.
        current.clear();

        // If category not selected/inferred, don't auto-load a random one
        if (catToUse == null) {
            listAdapter.setItems(current);
            return;
        }

        // Prefer the country key; fall back to language if no country is chosen
        String key;
        // A chosen country takes priority over the language. For example, France with English
        // selected looks up "France".
        if (ctryToUse != null && !"All Countries".equals(ctryToUse)) {
            key = ctryToUse;
        } else {
            key = langToUse;
        }
        // Without a country or a language, the first registry language is used, then the first
        // registry country.
        if (key == null || key.isEmpty()) {
            try {
                java.util.List<String> langs = com.syrorex.welrofen.AppContentRegistry.getLanguageKeys();
                if (langs != null && !langs.isEmpty()) {
                    key = langs.get(0);
                } else {
                    java.util.List<String> countries = com.syrorex.welrofen.AppContentRegistry.getCountryKeys();
                    if (countries != null && !countries.isEmpty()) key = countries.get(0);
                }
            } catch (Throwable ignored) {}
        }
        if (key == null || key.isEmpty()) {
            // No valid key yet; clear list and avoid toggling other controls
            listAdapter.setItems(current);
            return;
        }
        AppContentRegistry.Category cat = AppContentRegistry.Category.valueOf(catToUse);

        // An empty query lists everything for the key and category. Otherwise the registry's
        // search filters it.
        List<AppContentRegistry.ContentLink> res = q.isEmpty()
                ? AppContentRegistry.get(key, cat)
                : AppContentRegistry.search(key, cat, q);
        current.addAll(res);

        // Sort by recommendation score (desc)
        try {
            // Sorts in descending order of score. Scores are looked up on every comparison.
            // Collections.sort is stable, so links with equal scores keep the registry's order.
            java.util.Collections.sort(current, (a, b) -> {
                String ua = a.url != null ? a.url : "";
                String ub = b.url != null ? b.url : "";
                double sa = RecommendationManager.getScore(MainActivity.this, ua);
                double sb = RecommendationManager.getScore(MainActivity.this, ub);
                return Double.compare(sb, sa);
            });
        } catch (Throwable ignored) {}

        // The placeholder has an empty URL so the click handler ignores it. Returning here also
        // skips the remote merge, so remote results are only ever added to a non-empty registry
        // list.
        if (current.isEmpty()) {
            current.add(new AppContentRegistry.ContentLink(getString(R.string.no_results), ""));
            listAdapter.setItems(current);
            return;
        }

        // First render registry results
        listAdapter.setItems(current);

        // Then pull from remote search service and merge
        if (!q.isEmpty()) {
            fetchRemoteAndMerge(langToUse, ctryToUse, cat, q);
        }

        // Validate links asynchronously and remove invalid entries
        int version = ++filterVersion;
        List<AppContentRegistry.ContentLink> snapshot = new ArrayList<>(current);
        UrlFilter.filterValidDistinct(snapshot, items -> {
            // lifecycle guard + stale result guard
            if (isFinishing() || isDestroyed()) return;
            if (version != filterVersion) return;
            if (items.isEmpty()) items.add(new AppContentRegistry.ContentLink(getString(R.string.no_results), ""));
            current.clear();
            current.addAll(items);
            listAdapter.setItems(current);
        });
    }

    /**
     * Runs on a new thread and captures searchVersion so that a later refresh() makes this result
     * obsolete. The request carries q and category, plus country if one is chosen and lang
     * otherwise. For example, "jazz" with MUSIC and France gives
     * ?q=jazz&category=MUSIC&country=France, and with All Countries and English gives
     * ?q=jazz&category=MUSIC&lang=English.
     */
    private void fetchRemoteAndMerge(String langToUse, String ctryToUse, AppContentRegistry.Category cat, String q) {
        final int search = searchVersion;
        new Thread(() -> {
            String base;
            try {
                // The service address comes from a string resource. The literal addresses are used
                // only when the resource is blank or cannot be read.
                base = getString(R.string.search_service_url);
                if (base == null || base.trim().isEmpty()) base = "http://10.0.2.2:4000/search";
            } catch (Throwable ignored) { base = "http://10.0.2.2:4001/search"; }
            HttpURLConnection conn = null;
            try {
                String enc = URLEncoder.encode(q, "UTF-8");
                String encCat = URLEncoder.encode(cat.name(), "UTF-8");
                String encLang = langToUse == null ? "" : URLEncoder.encode(langToUse, "UTF-8");
                String encCtry = ctryToUse == null || "All Countries".equals(ctryToUse) ? "" : URLEncoder.encode(ctryToUse, "UTF-8");
                String url = base + "?q=" + enc + "&category=" + encCat + (encCtry.isEmpty() ? ("&lang=" + encLang) : ("&country=" + encCtry));
                conn = (HttpURLConnection) new URL(url).openConnection();
                // The connection is allowed 3 s to connect and 4 s to read. Any status other than
                // 200 ends the fetch quietly, and the finally block then disconnects.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(4000);
                conn.setRequestMethod("GET");
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) return;
                java.io.InputStream is = conn.getInputStream();
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                // conn is set to null after a normal read, so the finally block does not
                // disconnect a second time.
                br.close(); conn.disconnect(); conn = null;
                JSONObject root = new JSONObject(sb.toString());
                // Expects an object with an items array of {title, url}. Entries missing either
                // field are skipped, and an absent array or no usable entries ends the fetch
                // without touching the UI.
                JSONArray items = root.optJSONArray("items");
                if (items == null) return;
                List<AppContentRegistry.ContentLink> remote = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o == null) continue;
                    String t = o.optString("title", "");
                    String u = o.optString("url", "");
                    if (!t.isEmpty() && !u.isEmpty()) remote.add(new AppContentRegistry.ContentLink(t, u));
                }
                if (remote.isEmpty()) return;
                // The merge happens on the UI thread because current and the adapter are read and
                // changed there. It is skipped if the activity is closing or the user has searched
                // again since.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || search != searchVersion) return;
                    // Merge de-dup by url
                    java.util.HashSet<String> seen = new java.util.HashSet<>();
                    for (AppContentRegistry.ContentLink c : current) if (c.url != null) seen.add(c.url);
                    boolean changed = false;
                    for (AppContentRegistry.ContentLink r : remote) {
                        if (r.url != null && !seen.contains(r.url)) {
                            current.add(r); changed = true;
                        }
                    }
                    if (changed) {
                        listAdapter.setItems(current);
                        // Re-run validation with fresh version
                        int version = ++filterVersion;
                        List<AppContentRegistry.ContentLink> snapshot = new ArrayList<>(current);
                        UrlFilter.filterValidDistinct(snapshot, validated -> {
                            if (isFinishing() || isDestroyed()) return;
                            if (version != filterVersion) return;
                            if (validated.isEmpty()) validated.add(new AppContentRegistry.ContentLink(getString(R.string.no_results), ""));
                            current.clear();
                            current.addAll(validated);
                            listAdapter.setItems(current);
                        });
                    }
                });
            } catch (Throwable ignored) {
            } finally {
                try { if (conn != null) conn.disconnect(); } catch (Throwable ignored2) {}
            }
        }).start();
    }

    /**
     * Removes every occurrence of pattern without regard to case. Pattern.quote makes characters
     * such as "." or "(" in names match literally. For example, ("Music and MUSIC", "music") gives
     * " and ". A null text, a null pattern or an empty pattern returns the text unchanged.
     */
    private String removeIgnoreCase(String text, String pattern) {
        if (text == null || pattern == null || pattern.isEmpty()) return text;
        String quoted = java.util.regex.Pattern.quote(pattern);
        return text.replaceAll("(?i)" + quoted, "");
    }

    // ---- Camera strip permissions/lifecycle ----
    private void startCameraStripIfPermitted() {
        try {
            if (cameraStrip == null) { setCameraStripVisible(false); return; }
            int perm = checkSelfPermission(android.Manifest.permission.CAMERA);
            if (perm != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setCameraStripVisible(false);
            } else {
                startCameraStrip();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Shows or hides the whole container, using GONE so that a hidden strip takes no layout space.
     */
    private void setCameraStripVisible(boolean visible) {
        try {
            View parent = findViewById(R.id.cameraStripContainer);
            if (parent != null) parent.setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {}
    }

    /**
     * Needs a camera feature and the strip's holder. It first stops any earlier session so that a
     * repeated call reopens the camera cleanly. It uses the first front-facing camera, or camera 0
     * if there is none, and rotates the preview 90 degrees. Any failure hides the strip.
     */
    private void startCameraStrip() {
        try {
            // If device has no camera, keep strip hidden
            PackageManager pm = getPackageManager();
            if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) { setCameraStripVisible(false); return; }
            if (cameraStrip == null || cameraHolder == null) { setCameraStripVisible(false); return; }
            stopCameraStrip(); // ensure clean start
            int camIndex = 0;
            try {
                int n = Camera.getNumberOfCameras();
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < n; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { camIndex = i; break; }
                }
            } catch (Throwable ignored) {}
            camera = Camera.open(camIndex);
            camera.setPreviewDisplay(cameraHolder);
            try { camera.setDisplayOrientation(90); } catch (Throwable ignored) {}
            // The analysis thread is created only when none exists, and stopCameraStrip clears it,
            // so each session gets one thread.
            if (camThread == null) {
                camThread = new HandlerThread("cam-strip");
                camThread.start();
                camHandler = new Handler(camThread.getLooper());
            }
            // Choose small preview size (~320x240) if available
            Camera.Parameters p;
            // If the parameters cannot be read, the method returns without setting a preview
            // callback or starting the preview.
            try { p = camera.getParameters(); } catch (Throwable ignored) { return; }
            if (p != null) {
                try {
                    java.util.List<Camera.Size> sizes = p.getSupportedPreviewSizes();
                    if (sizes != null && !sizes.isEmpty()) {
                        Camera.Size chosen = sizes.get(0);
                        // Picks the widest size whose area is at most 320×240. The list's first
                        // size is replaced whenever it is too large or a wider size fits. For
                        // example, [1280x720, 640x480, 320x240, 176x144] gives 320x240. If nothing
                        // fits, the first size is kept.
                        for (Camera.Size s : sizes) {
                            if (s.width * s.height <= 320 * 240 && (chosen.width * chosen.height > 320 * 240 || s.width >= chosen.width)) chosen = s;
                        }
                        p.setPreviewSize(chosen.width, chosen.height);
                    }
                } catch (Throwable ignored) {}
                try { camera.setParameters(p); } catch (Throwable ignored) {}
            }
            // Determine preview size, fallback to 320x240
            int w = 320, h = 240;
            try { Camera.Size s = (p != null) ? p.getPreviewSize() : null; if (s != null && s.width > 0 && s.height > 0) { w = s.width; h = s.height; } } catch (Throwable ignored) {}
            // NV21 uses 12 bits per pixel, a full Y plane plus a quarter-size interleaved V/U
            // plane. So 320×240 needs 76800×3/2 = 115200 bytes.
            int bufSize = w * h * 3 / 2; // YUV420SP bytes
            // Allocate a small ring of callback buffers
            for (int i = 0; i < 3; i++) {
                camera.addCallbackBuffer(new byte[bufSize]);
            }
            camera.setPreviewCallbackWithBuffer((data, cam) -> {
                // A null frame is answered with a fresh buffer, which keeps the pool at three.
                if (data == null) { cam.addCallbackBuffer(new byte[bufSize]); return; }
                Handler handler = camHandler;
                if (handler == null) { cam.addCallbackBuffer(data); return; }
                // Throttle: process every 5th frame
                if (frameSkip++ % 5 != 0) { cam.addCallbackBuffer(data); return; }
                handler.post(() -> {
                    try {
                        Camera.Parameters cp = cam.getParameters();
                        Camera.Size s = cp.getPreviewSize();
                        // The Y plane is the first width×height bytes. A short buffer, which can
                        // follow a size change, is ignored.
                        int frameBytes = s.width * s.height;
                        if (frameBytes <= 0 || data.length < frameBytes) return;
                        // Every 8th luma byte is sampled. For 320×240 that is 9600 samples, and
                        // sum×8/76800 equals their mean.
                        long sum = 0; int step = 8;
                        for (int i = 0; i < frameBytes; i += step) { sum += (data[i] & 0xFF); }
                        double lumaAvg = sum * (double) step / frameBytes;
                        // Exposure smoothing
                        if (camEma < 0) camEma = lumaAvg; else camEma = camEma * 0.92 + lumaAvg * 0.08;
                        // Motion proxy: change of mean luma per processed frame
                        double diff = Math.abs(lumaAvg - (lastLumaAvg < 0 ? lumaAvg : lastLumaAvg));
                        camMotionEma = camMotionEma * 0.85 + diff * 0.15;
                        lastLumaAvg = lumaAvg;
                        // Simple red component proxy using UV portion of NV21 buffer
                        int uvStart = frameBytes; int uvLen = data.length - uvStart;
                        int redHits = 0; int checks = 0;
                        if (uvLen > 1) {
                            for (int i = uvStart; i + 1 < data.length; i += step) {
                                int v = (data[i] & 0xFF); // V channel
                                int u = (data[i + 1] & 0xFF); // U channel
                                if (v >= 170 && u <= 140) redHits++;
                                checks++;
                            }
                        }
                        double redPct = checks > 0 ? (redHits * 100.0 / checks) : 0.0;
                        camRedPct = camRedPct * 0.9 + redPct * 0.1;
                        // Adjust exposure/torch based on EMA
                        adjustExposureIfNeeded(cam);
                        // Update UI hints
                        if (cameraHintView != null) {
                            runOnUiThread(() -> {
                                try {
                                    // Rounded values shown in the hint, for example "B: 104  M: 3
                                    // R: 12%". Locale.US keeps the number format fixed.
                                    String hint = String.format(java.util.Locale.US,
                                            "B: %.0f  M: %.0f  R: %.0f%%", camEma, camMotionEma, camRedPct);
                                    cameraHintView.setText(hint);
                                } catch (Throwable ignored2) {}
                            });
                        }
                    } catch (Throwable ignored) {}
                });
                cam.addCallbackBuffer(data);
            });
            camera.startPreview();
            // The strip is shown only after the preview has started, so a failure at any earlier
            // step leaves it hidden.
            setCameraStripVisible(true);
        } catch (Throwable t) {
            setCameraStripVisible(false);
        }
    }

    /**
     * Clears the preview callback first so no new frames are posted, then stops and releases the
     * camera. quitSafely lets analysis tasks that are already due finish. Clearing camHandler
     * makes any late frame callback return its buffer without analysing it. With nothing running,
     * the method just hides the strip, so onPause, onDestroy and surfaceDestroyed can all call it.
     */
    private void stopCameraStrip() {
        try {
            if (camera != null) {
                try { camera.setPreviewCallbackWithBuffer(null); } catch (Throwable ignored) { try { camera.setPreviewCallback(null); } catch (Throwable ig2) {} }
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Throwable ignored) {}
        try {
            if (camThread != null) { camThread.quitSafely(); camThread = null; camHandler = null; }
        } catch (Throwable ignored) {}
        setCameraStripVisible(false);
    }

    // Drive camera exposure compensation by EMA brightness, with torch fallback for very dark scenes
    private void adjustExposureIfNeeded(Camera cam) {
        try {
            Camera.Parameters p = cam.getParameters();
            int min = p.getMinExposureCompensation();
            int max = p.getMaxExposureCompensation();
            // A range of 0..0 means the camera has no exposure compensation. In that case the
            // torch goes on while the smoothed brightness is below 30 and off otherwise, and only
            // if the camera supports that flash mode.
            if (min == 0 && max == 0) {
                // No exposure control; optionally use torch when EMA is extremely low
                if (camEma >= 0 && camEma < 30) {
                    java.util.List<String> flash = p.getSupportedFlashModes();
                    if (flash != null && flash.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(p);
                    }
                } else {
                    java.util.List<String> flash = p.getSupportedFlashModes();
                    if (flash != null && flash.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(p);
                    }
                }
                return;
            }
            // Each step of compensation is taken as about 16 luma levels from the 120 target. For
            // example, an EMA of 60 gives round(60/16) = 4 and an EMA of 200 gives round(-80/16) =
            // -5. The result is limited first to ±range and then to [min, max].
            double target = 120.0; // target mid-gray
            double diff = target - camEma;
            int range = Math.max(1, Math.max(Math.abs(min), Math.abs(max)));
            int desired = (int) Math.max(-range, Math.min(range, Math.round(diff / 16.0)));
            int current = p.getExposureCompensation();
            int clamped = Math.max(min, Math.min(max, desired));
            // Parameters are written only when the value changes, which avoids a setParameters
            // call on every analysed frame.
            if (clamped != current) {
                p.setExposureCompensation(clamped);
                cam.setParameters(p);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The input starts with the default room from Agents. Join trims the text and falls back to
     * the default when it is empty. Cancel does nothing.
     */
    private void launchVideoChatDialog() {
        final EditText input = new EditText(MainActivity.this);
        String defaultRoom = com.syrorex.welrofen.assistant.Agents.videoChatRoom(this);
        input.setText(defaultRoom);
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.video_chat))
                .setView(input)
                .setPositiveButton("Join", (d,w) -> {
                    String room = input.getText() != null ? input.getText().toString().trim() : defaultRoom;
                    if (room.isEmpty()) room = defaultRoom;
                    openVideoChat(room);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void openVideoChat(String room) {
        // The room is URI-encoded into the path, so "my room" becomes "my%20room".
        String url = "https://meet.jit.si/" + Uri.encode(room);
        ExternalLinks.open(MainActivity.this, url);
    }

    private void dismissPresentation() {
        // Cleared after dismissal so that the next onAvailable callback creates a fresh
        // presentation.
        try { if (presentation != null) { presentation.dismiss(); presentation = null; } } catch (Throwable ignored) {}
    }

    // Media URL used for projection (sample HLS stream)
    private String currentMediaUrl() {
        return "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.m3u8";
    }
    @Override protected void onStart() {
        super.onStart();
        // Paired with onStop. Display tracking runs only while the activity is visible.
        try { if (extHelper != null) extHelper.start(); } catch (Throwable ignored) {}
    }

    @Override protected void onStop() {
        try { if (extHelper != null) extHelper.stop(); } catch (Throwable ignored) {}
        // The presentation is dismissed on stop. A new one is created on the next onAvailable
        // after onStart.
        dismissPresentation();
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        // Recompute schedule and check gate state
        try { Monetization.recomputeSchedule(MainActivity.this); } catch (Throwable ignored) {}
        com.syrorex.welrofen.monetization.Monetization.UserState state;
        try { state = Monetization.getUserState(MainActivity.this); } catch (Throwable t) { state = Monetization.UserState.TRIAL_ACTIVE; }
        // FREE_LOCKED and HOLD suppress the app-open ad and open UpgradeActivity.
        // upgradePromptedOnce limits that to once per activity instance. Other states may show the
        // app-open ad.
        boolean gated = (state == Monetization.UserState.FREE_LOCKED || state == Monetization.UserState.HOLD);
        com.syrorex.welrofen.ads.AdsManager.setSuppressAppOpen(gated);
        if (gated) {
            // Nudge paywall once
            if (!upgradePromptedOnce) {
                upgradePromptedOnce = true;
                try { startActivity(new Intent(MainActivity.this, com.syrorex.welrofen.monetization.UpgradeActivity.class)); } catch (Throwable ignored) {}
            }
        } else {
            try { com.syrorex.welrofen.ads.AdsManager.maybeShowAppOpen(MainActivity.this); } catch (Throwable ignored) {}
        }
        startCameraStripIfPermitted();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is set only if loadBanner returns without throwing, so a failed attempt is
        // retried on the next focus gain.
        if (hasFocus && !bannerLoadedOnce) {
            try {
                com.google.android.gms.ads.AdView adView = findViewById(R.id.adView);
                com.syrorex.welrofen.ads.AdsManager.loadBanner(adView);
                bannerLoadedOnce = true;
            } catch (Throwable ignored) {}
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground. onResume starts it
        // again if permitted.
        stopCameraStrip();
    }

    @Override protected void onDestroy() {
        // Stops the server, cancels any pending debounced refresh so it cannot run on a destroyed
        // screen, and releases the camera.
        try { if (httpServer != null) { httpServer.stop(); httpServer = null; } } catch (Throwable ignored) {}
        try { uiHandler.removeCallbacks(refreshRunnable); } catch (Throwable ignored) {}
        stopCameraStrip();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for a single permission, so only the first result is checked. An empty
        // array, which happens when the request is cancelled, counts as denied.
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            boolean granted = (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                try { ReminderManager.scheduleSmartReminder(MainActivity.this); android.widget.Toast.makeText(MainActivity.this, getString(R.string.reminder_scheduled), android.widget.Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
            } else {
                android.widget.Toast.makeText(MainActivity.this, getString(R.string.reminder_permission_needed), android.widget.Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQ_CAMERA_STRIP) {
            boolean granted = (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                startCameraStripIfPermitted();
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.camera_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQ_RECORD_AUDIO) {
            boolean granted = (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                // Voice input restarts only when the mic tap itself caused the request, and the
                // flag is cleared before that so the restart cannot loop.
                if (pendingVoiceAfterPermission) {
                    pendingVoiceAfterPermission = false;
                    startVoiceInput();
                }
            } else {
                pendingVoiceAfterPermission = false;
                Toast.makeText(MainActivity.this, getString(R.string.voice_input_unavailable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // --- Projection fields ---
    private ExternalDisplayHelper extHelper;
    private ProjectorPresentation presentation;
    /**
     * Not persisted, so a new activity instance opens the upgrade screen again on its first gated
     * resume.
     */
    private boolean upgradePromptedOnce = false;
}
