/*
 * Opens the dashboard through the agent's "open dashboard" command, taps its grid tiles, and
 * checks whether each launched intent carries both adjacent-launch flags. The layout toggles
 * either through CommandRouter's "switch layout" or an ACTION_TOGGLE_LAYOUT local broadcast on the
 * application context. The main looper must idle before the next tap so the toggle has been
 * applied. It also checks that the agent's settings command opens SettingsActivity on
 * LinkSettingsFragment.
 */
package com.syrorex.welrofen.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrorex.welrofen.CommandRouter;
import com.syrorex.welrofen.MapActivity;
import com.syrorex.welrofen.R;
import com.syrorex.welrofen.assistant.Agents;
import com.syrorex.welrofen.search.SearchActivity;
import com.welrofen.app.settings.LinkSettingsFragment;
import com.welrofen.app.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Tests mask launch flags with this and expect 0 for a separate launch or the full value for a
     * side-by-side one.
     */
    private static final int ADJACENT = Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> ctl;

    @Before
    public void openDashboard() {
        // Runs from the application context; the started intent then builds the dashboard, so its
        // action and extras come through.
        Agents.create().process(app, "open dashboard");
        ctl = Robolectric.buildActivity(DashboardActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @After
    public void close() {
        ctl.close();
    }

    /** Taps the tile with this label; returns the intent it started. */
    private Intent tap(int label) {
        // Clicks the tile whose item map "title" equals the label string. The intent is read from
        // the application's record of started activities.
        GridView grid = ctl.get().findViewById(R.id.grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (app.getString(label).equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("title"))) {
                grid.performItemClick(null, i, i);
            }
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tileLaunchesItsScreenAndSwitchLayoutPutsItBeside() {
        Intent it = tap(R.string.globe_search);
        assertEquals(SearchActivity.class.getName(), it.getComponent().getClassName());
        // The default layout launches separately.
        assertEquals(0, it.getFlags() & ADJACENT);
        CommandRouter.handle(ctl.get(), "switch layout");
        // The toggle is applied through the main looper; without idling, the next tap would still
        // launch separately.
        shadowOf(Looper.getMainLooper()).idle();
        it = tap(R.string.btn_world_map);
        assertEquals(MapActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(ADJACENT, it.getFlags() & ADJACENT);
    }

    @Test
    public void secondToggleLaunchesSeparatelyAgain() {
        // The web page's JS bridge sends the same broadcast on the application context.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.sendBroadcast(new Intent("ACTION_TOGGLE_LAYOUT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ADJACENT, tap(R.string.phone).getFlags() & ADJACENT);
        lbm.sendBroadcast(new Intent("ACTION_TOGGLE_LAYOUT"));
        shadowOf(Looper.getMainLooper()).idle();
        // A second toggle returns to separate launches.
        assertEquals(0, tap(R.string.phone).getFlags() & ADJACENT);
    }

    @Test
    public void agentSettingsShowsLinkSettings() {
        Agents.create().process(ctl.get(), "settings");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The fragment fills the content frame and is visible, so settings opens straight onto
        // link settings.
        Fragment f = s.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(f instanceof LinkSettingsFragment);
        assertTrue(f.isVisible());
    }
}
