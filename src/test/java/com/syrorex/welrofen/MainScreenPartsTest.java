/*
 * Tests three main-screen parts without the activity: AppContentRegistry search, UrlFilter's
 * filtering and its main-thread callback, and SimpleHttpServer's replies on port 8088. Results
 * that arrive asynchronously are awaited with MainScreenTest.until, which keeps the main looper
 * running.
 */
package com.syrorex.welrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.syrorex.welrofen.AppContentRegistry.Category;
import com.syrorex.welrofen.AppContentRegistry.ContentLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MainScreenPartsTest {

    @Test
    public void searchMatchesTitlesIgnoringCaseWithinKeyAndCategoryEachUrlOnce() {
        // Search takes a key, a category and a title fragment matched without regard to case; a
        // null key or category searches all of them.
        assertEquals(Arrays.asList("NASA+ Live"), titles(AppContentRegistry.search("English", Category.LIVE, "nasa")));
        // "BBC News" is listed under English and United Kingdom with one url.
        assertEquals(Arrays.asList("BBC News"), titles(AppContentRegistry.search(null, null, "BBC NEWS")));
        assertEquals(Arrays.asList("Sky Sports"), titles(AppContentRegistry.search(null, Category.SPORTS, "sky")));
        // An unknown key gives an empty list rather than null.
        assertTrue(AppContentRegistry.get("Atlantis", Category.NEWS).isEmpty());
    }

    @Test
    public void urlFilterKeepsFirstWebUrlAndAnswersOnMainThread() throws Exception {
        // Expected survivors are a, and f because the scheme matches regardless of case. Dropped
        // are ftp b, c repeating a's url, d with no host, and the empty e.
        List<ContentLink> in = Arrays.asList(new ContentLink("a", "https://a.example/"),
                new ContentLink("b", "ftp://a.example/"), new ContentLink("c", "https://a.example/"),
                new ContentLink("d", "http:/no-host"), new ContentLink("e", ""),
                new ContentLink("f", "HTTP://f.example/x"));
        List<String> got = new ArrayList<>();
        UrlFilter.filterValidDistinct(in, items -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            // The callback may add to the list it is handed, so that list must be mutable.
            items.add(new ContentLink("row", ""));
            got.addAll(titles(items));
        });
        MainScreenTest.until(() -> !got.isEmpty());
        assertEquals(Arrays.asList("a", "f", "row"), got);
    }

    @Test
    public void serverAnswers404And400KeepsServingAndRefusesABusyPort() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SimpleHttpServer server = new SimpleHttpServer(app);
        server.start();
        try {
            assertEquals(404, status("/nope"));
            // The trailing % is an incomplete percent escape, which the server must answer with
            // 400.
            assertEquals(400, status("/cmd?text=volume+50%"));
            // This request runs on its own thread so the test thread can keep running the main
            // looper, where the command's toast is shown.
            FutureTask<Integer> ok = new FutureTask<>(() -> status("/cmd?text=mute+mic"));
            new Thread(ok).start();
            MainScreenTest.until(ok::isDone);
            assertEquals(200, (int) ok.get());
            assertTrue(ShadowToast.showedToast("Mic muted (demo)"));
            // The first server still holds port 8088, so a second one cannot bind it.
            assertThrows(BindException.class, new SimpleHttpServer(app)::start);
        } finally {
            // Stopping frees the port for the other tests that use it.
            server.stop();
        }
    }

    private static int status(String path) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:8088" + path).openConnection();
        // A bounded read keeps a silent server from hanging the test. getResponseCode returns 4xx
        // codes instead of throwing.
        h.setReadTimeout(5000);
        return h.getResponseCode();
    }

    private static List<String> titles(List<ContentLink> links) {
        List<String> out = new ArrayList<>();
        for (ContentLink l : links) out.add(l.title);
        return out;
    }
}
