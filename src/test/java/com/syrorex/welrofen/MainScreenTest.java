/*
 * Runs MainActivity end to end under Robolectric: launcher defaults, typed search that merges
 * local and remote results, dropping of stale remote answers, opening channels from a row or a
 * welrofen deep link, the built-in HTTP command server, and the project dialog. Remote search is
 * served by local HTTP servers on port 4000, while the app's own server listens on 8088. Most
 * results appear asynchronously, so tests poll with until, which advances the main looper and
 * sleeps so background threads can progress. The helpers startedFor and titles read back started
 * intents and list rows.
 */
package com.syrorex.welrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Display;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.sun.net.httpserver.HttpServer;

import com.syrorex.welrofen.cinema.CinemaLinkActivity;
import com.syrorex.welrofen.hologram.HologramControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.SearchService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherOpensEnglishLiveChannels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms the manifest's application class is in effect before the screen is built.
        assertTrue(app instanceof App);
        // Starting from the package's launch intent exercises the same entry point a home screen
        // uses.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            MainActivity a = c.get();
            assertEquals("English", ((Spinner) a.findViewById(R.id.spLanguage)).getSelectedItem());
            assertEquals("All Countries", ((Spinner) a.findViewById(R.id.spCountry)).getSelectedItem());
            ListView list = a.findViewById(R.id.list);
            // The list fills asynchronously; the English live category is expected to hold four
            // rows.
            until(() -> list.getCount() == 4);
            android.view.View row = list.getAdapter().getView(0, null, list);
            assertEquals("Al Jazeera English Live", ((TextView) row.findViewById(R.id.title)).getText().toString());
            // Each row is expected to carry an icon drawable, not only a title.
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        }
    }

    @Test
    public void typedWordsRefilterAndMergeRemoteResults() throws Exception {
        // The search service listens on port 4000 and records each request path in received.
        SearchService service = new SearchService(4000);
        service.start();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            ListView list = a.findViewById(R.id.list);
            EditText search = a.findViewById(R.id.etSearch);
            // With All Countries, the picked-up language goes to the search service.
            search.setText("e French news");
            // The words French and news become language and category, leaving e as the only query
            // text sent to the service.
            until(() -> titles(list).equals(Arrays.asList("Le Monde", "Franceinfo TV")));
            assertTrue(service.received.contains("/search?q=e&category=NEWS&lang=French"));
            // A country name in the text moves the country spinner, and sports sets the category.
            search.setText("sky sports United Kingdom");
            // Local "Sky Sports", then the search service's "Sky Sports News".
            until(() -> titles(list).equals(Arrays.asList("Sky Sports", "Sky Sports News")));
            assertEquals("United Kingdom", ((Spinner) a.findViewById(R.id.spCountry)).getSelectedItem());
            assertEquals("SPORTS", ((Spinner) a.findViewById(R.id.spCategory)).getSelectedItem());
            // One unmatched word empties both sources. The list then shows a single placeholder
            // row titled with the no-results string.
            search.setText("sky sports United Kingdom zzz");
            until(() -> titles(list).equals(Arrays.asList(a.getString(R.string.no_results))));
        } finally {
            service.stop();
        }
    }

    /** The search service answers the earlier query "sky" only once the newer "bbc" was asked. */
    @Test
    public void lateRemoteAnswerOfAnEarlierQueryIsDropped() throws Exception {
        // newer opens once any non-sky query arrives; lateSent opens after the sky answer has been
        // written.
        CountDownLatch newer = new CountDownLatch(1), lateSent = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 4000), 0);
        // A pooled executor lets the held sky request and the newer one be handled at the same
        // time. The default executor has a single thread, so the held request would block the
        // newer one.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/search", ex -> {
            String q = ex.getRequestURI().getQuery();
            boolean late = q.startsWith("q=sky&");
            try { if (late) newer.await(10, TimeUnit.SECONDS); else newer.countDown(); } catch (InterruptedException ignored) {}
            // Each answer is one item titled with the q value; for example, q=bbc&category=...
            // gives bbc. Its url ends in true only for the late sky answer.
            byte[] b = ("{\"items\":[{\"title\":\"" + q.substring(2, q.indexOf('&')) + "\",\"url\":\"https://r.example/" + late + "\"}]}").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            if (late) lateSent.countDown();
        });
        http.start();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            ListView list = c.get().findViewById(R.id.list);
            EditText search = c.get().findViewById(R.id.etSearch);
            search.setText("sky sports United Kingdom");
            // Only the local result appears while the remote sky answer is held back.
            until(() -> titles(list).equals(Arrays.asList("Sky Sports")));
            search.setText("bbc news");
            until(() -> titles(list).equals(Arrays.asList("BBC News", "bbc")));
            // Waits until the late answer has really been sent before the list is judged.
            assertTrue(lateSent.await(10, TimeUnit.SECONDS));
            // Gives the late answer about a second of looper time and real time to reach the
            // screen if it were going to.
            for (int i = 0; i < 20; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); }
            // The late sky item must not have been merged into the newer results.
            assertEquals(Arrays.asList("BBC News", "bbc"), titles(list));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void tappedRowAndDeepLinkOpenTheChannel() throws Exception {
        String own = "https://ownsite.example/channels";
        // A browser is installed; it can view any https link.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Registers a browser activity so an https VIEW intent resolves to something on this
        // device.
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, https);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            ListView list = a.findViewById(R.id.list);
            until(() -> list.getCount() == 4);
            // Looks the row up by title instead of a fixed position.
            int pos = titles(list).indexOf("WelroFen Channel Guide");
            list.performItemClick(null, pos, pos);
            // The tap opens the page in WebViewActivity with the pip extra set, and it counts as a
            // recommendation click.
            Intent web = startedFor(a, own);
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getBooleanExtra("pip", false));
            assertTrue(RecommendationManager.getScore(a, own) > 0);
        }
        // The url is encoded so its own colon and slashes stay inside the url parameter.
        Uri deep = Uri.parse("welrofen://play?title=News&url=" + Uri.encode("https://www.bbc.com/news"));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, deep)).setup()) {
            // The deep link's url is opened with a plain VIEW intent.
            assertEquals(Intent.ACTION_VIEW, startedFor(c.get(), "https://www.bbc.com/news").getAction());
        }
    }

    @Test
    public void httpRequestRunsCommandAndToastShowsServerUrl() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The request runs on another thread while until keeps the main looper going, so the
            // activity's server can handle it.
            FutureTask<String> reply = new FutureTask<>(() -> get("/cmd?text=mute+mic"));
            new Thread(reply).start();
            String ip = SimpleHttpServer.getLocalIp();
            String shown = c.get().getString(R.string.remote_server_url_format, "http://" + ip + ":8088");
            // When getLocalIp gives null, no server toast is required; otherwise the toast must
            // show the formatted address on port 8088.
            until(() -> reply.isDone() && (ip == null || ShadowToast.showedToast(shown)));
            // handled is the reply body the server sends after running a command.
            assertEquals("handled", reply.get());
            assertTrue(ShadowToast.showedToast("Mic muted (demo)"));
        }
    }

    @Test
    public void projectDialogRoutesEachChoice() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            int[] buttons = {R.id.btnWired, R.id.btnCast, R.id.btnHologram, R.id.btnCinema};
            // null stands for Wired starting no activity; the other entries are an action or a
            // target class name.
            String[] expected = {null, "android.settings.CAST_SETTINGS",
                    HologramControlActivity.class.getName(), CinemaLinkActivity.class.getName()};
            for (int i = 0; i < buttons.length; i++) {
                // Drains intents left from earlier rounds so the one read below belongs to this
                // tap.
                while (shadowOf(a).getNextStartedActivity() != null) { }
                a.findViewById(R.id.btnProject).performClick();
                // Idling commits the dialog fragment's transaction so it can be found by its tag.
                ShadowLooper.idleMainLooper();
                DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("proj");
                d.requireView().findViewById(buttons[i]).performClick();
                ShadowLooper.idleMainLooper();
                // Each choice closes the dialog.
                assertNull(a.getSupportFragmentManager().findFragmentByTag("proj"));
                Intent next = shadowOf(a).getNextStartedActivity();
                // Explicit intents are compared by class name, implicit ones by action.
                String got = next == null ? null
                        : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
                assertEquals(expected[i], got);
            }
            // Wired without an external display asks to connect one.
            assertTrue(ShadowToast.showedToast(a.getString(R.string.projector_connect_prompt)));

            // Re-created by a rotation, the open dialog closes itself.
            a.findViewById(R.id.btnProject).performClick();
            ShadowLooper.idleMainLooper();
            // recreate rebuilds the activity as a rotation would. The restored dialog is expected
            // to dismiss itself, so b must have no proj fragment.
            c.recreate();
            ShadowLooper.idleMainLooper();
            MainActivity b = c.get();
            assertNull(b.getSupportFragmentManager().findFragmentByTag("proj"));

            // With an external display attached, Wired plays the (HLS) media URL on it.
            ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
            // Lets the display-added callbacks run before the dialog is opened again.
            ShadowLooper.idleMainLooper();
            b.findViewById(R.id.btnProject).performClick();
            ShadowLooper.idleMainLooper();
            ((DialogFragment) b.getSupportFragmentManager().findFragmentByTag("proj")).requireView()
                    .findViewById(R.id.btnWired).performClick();
            // Reads the private presentation's player by reflection to see which media item Wired
            // loaded.
            ExoPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(b, "presentation"), "player");
            assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith(".m3u8"));
        }
    }

    private static Intent startedFor(MainActivity a, String url) {
        // Pops started intents in order and discards non-matching ones until one names the url,
        // either as its data or as its url extra.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (url.equals(i.getDataString()) || url.equals(i.getStringExtra("url"))) return i;
        }
        throw new AssertionError("nothing opened " + url);
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's items, which are ContentLinks, not the views it draws.
        for (int i = 0; i < list.getCount(); i++) out.add(((AppContentRegistry.ContentLink) list.getItemAtPosition(i)).title);
        return out;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most ~10 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock 100 ms and sleeps 50 ms of real time, so 200 rounds
        // wait about 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // A condition still false after the last round fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** GETs a path of the app's server on 8088, retrying while it is still starting. */
    private static String get(String path) throws Exception {
        // Makes up to 52 attempts 100 ms apart, about 5 s in all, before the connection failure is
        // rethrown; other errors are not retried.
        for (int tries = 0; ; tries++) {
            try (InputStream in = new URL("http://127.0.0.1:8088" + path).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (ConnectException e) {
                if (tries > 50) throw e;
                Thread.sleep(100);
            }
        }
    }
}
