package com.syrorex.welrofen.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;


import com.syrorex.welrofen.MediaPlayerActivity;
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
        Intent it = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SearchActivity.class, it).setup().get();
    }

    @Test
    public void urlOpensThePage() {
        Intent page = shadowOf(search("https://example.org/a")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.org/a", page.getDataString());
    }

    @Test
    public void channelsAreListedAndPlay() throws Exception {
        SearchService svc = new SearchService(4000);
        svc.start();
        try {
            SearchActivity a = search("bbc news");
            ListView list = a.findViewById(R.id.list);
            for (int i = 0; i < 100 && list.getCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, list.getCount());
            assertEquals("BBC News", list.getItemAtPosition(0));
            list.performItemClick(null, 0, 0);
            Intent play = shadowOf(a).getNextStartedActivity();
            assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals("https://www.bbc.com/news", play.getStringExtra("url"));
        } finally {
            svc.stop();
        }
    }

    @Test
    public void mapQueryRoutesToMaps() {
        Intent maps = shadowOf(search("map Paris")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=Paris", maps.getDataString());
    }
}
