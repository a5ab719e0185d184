/*
 * Robolectric tests of SearchActivity reached through the assistant's search command. A URL opens
 * as a page, and a map query opens a geo URI. Channel names are looked up against a local
 * SearchService whose single result, once tapped, opens as a page, or as a typed media stream when
 * a matching player is installed. Each test reads the intents the search screen starts.
 */
package com.syrorex.welrofen.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import com.syrorex.welrofen.R;
import com.syrorex.welrofen.assistant.Agents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SearchService;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The agent's "search <terms>" opens the search screen, which runs the terms at once. */
    private SearchActivity search(String terms) {
        Agents.create().process(app, "search " + terms);
        // The agent starts the search screen, and that same intent builds the activity, so the
        // terms arrive exactly as the agent sends them.
        Intent it = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SearchActivity.class, it).setup().get();
    }

    @Test
    public void urlOpensThePage() {
        Intent page = shadowOf(search("https://example.org/a")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.org/a", page.getDataString());
    }

    /** Taps the first result of the terms, with the search service up; returns what it opened. */
    private Intent openFirst(String terms, String name) throws Exception {
        // The service is started before the screen and stopped in finally, so a failed assertion
        // does not leave its port held for the next lookup.
        SearchService svc = new SearchService(4000);
        svc.start();
        try {
            SearchActivity a = search(terms);
            ListView list = a.findViewById(R.id.list);
            // Results arrive off the main thread. Up to 100 rounds of 50 ms, about 5 s, each idle
            // the main looper so the list sees them.
            for (int i = 0; i < 100 && list.getCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, list.getCount());
            assertEquals(name, list.getItemAtPosition(0));
            // Clicking position 0 with no view and id 0 is enough to reach the list's item-click
            // listener.
            list.performItemClick(null, 0, 0);
            return shadowOf(a).getNextStartedActivity();
        } finally {
            svc.stop();
        }
    }

    @Test
    public void channelsAreListedAndOpenAsPageOrMedia() throws Exception {
        Intent page = openFirst("bbc news", "BBC News");
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.bbc.com/news", page.getDataString());
        // The page intent is untyped and names no component, so any browser may take it.
        assertNull(page.getType());
        assertNull(page.getComponent());

        // A player app for HLS streams is installed.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter hls = new IntentFilter(Intent.ACTION_VIEW);
        hls.addCategory(Intent.CATEGORY_DEFAULT);
        hls.addDataScheme("https");
        hls.addDataType("application/vnd.apple.mpegurl");
        // Once an activity accepts HLS over https, the stream result is expected to carry the HLS
        // MIME type along with its URL.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, hls);
        Intent media = openFirst("mux", "Mux Test Stream Movie");
        assertEquals(Intent.ACTION_VIEW, media.getAction());
        assertEquals("application/vnd.apple.mpegurl", media.getType());
        assertEquals("https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8", media.getDataString());
    }

    @Test
    public void mapQueryRoutesToMaps() {
        // The word map routes the rest of the terms into a geo query at 0,0.
        Intent maps = shadowOf(search("map Paris")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=Paris", maps.getDataString());
    }
}
