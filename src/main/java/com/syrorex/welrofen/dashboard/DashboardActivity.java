/*
 * Shows a grid of feature tiles; each tile pairs a string label and a system icon with a
 * ready-made Intent, and a tap starts a copy of that tile's intent. A local ACTION_TOGGLE_LAYOUT
 * broadcast flips the together flag. While the flag is set, launches request the adjacent-window
 * flags so the new screen can open beside this one. The receiver is registered in onCreate and
 * removed in onDestroy, so toggles are heard only while the activity exists.
 */
package com.syrorex.welrofen.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrorex.welrofen.CameraHealthActivity;
import com.syrorex.welrofen.DialerActivity;
import com.syrorex.welrofen.MainActivity;
import com.syrorex.welrofen.MapActivity;
import com.syrorex.welrofen.R;
import com.syrorex.welrofen.ai.AiStudioActivity;
import com.syrorex.welrofen.assistant.VoiceAssistant;
import com.syrorex.welrofen.cinema.CinemaLinkActivity;
import com.syrorex.welrofen.hologram.HologramControlActivity;
import com.syrorex.welrofen.monetization.UpgradeActivity;
import com.syrorex.welrofen.search.SearchActivity;
import com.welrofen.app.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Dashboard tiles launch features separately or together (split screen). */
public class DashboardActivity extends AppCompatActivity {

    /**
     * Not saved in the instance state, so a re-created activity starts with separate launches
     * again.
     */
    private boolean together;

    private final BroadcastReceiver toggle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast flips the mode, so two broadcasts restore the previous one.
            together = !together;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // The screens "open <page>" reaches (but this one, and Help, which R names no label for),
        // plus Search and Settings: label, icon, intent.
        Object[][] tiles = {
                {R.string.globe_search, android.R.drawable.ic_menu_search, screen(SearchActivity.class)},
                {R.string.device_commands, android.R.drawable.ic_menu_preferences, screen(SettingsActivity.class)},
                {R.string.app_name, android.R.drawable.ic_menu_view, screen(MainActivity.class)},
                {R.string.video_chat, android.R.drawable.ic_menu_call, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://meet.jit.si/" + com.syrorex.welrofen.assistant.Agents.videoChatRoom(this)))},
                {R.string.phone, android.R.drawable.ic_menu_call, screen(DialerActivity.class)},
                {R.string.cinema_link, android.R.drawable.ic_menu_slideshow, screen(CinemaLinkActivity.class)},
                {R.string.health_monitor, android.R.drawable.ic_menu_camera, screen(CameraHealthActivity.class)},
                {R.string.ai_studio, android.R.drawable.ic_menu_edit, screen(AiStudioActivity.class)},
                {R.string.hologram_control, android.R.drawable.ic_menu_gallery, screen(HologramControlActivity.class)},
                {R.string.btn_world_map, android.R.drawable.ic_menu_mapmode, screen(MapActivity.class)},
                {R.string.channel_subscription, android.R.drawable.ic_menu_agenda, screen(UpgradeActivity.class)}};
        // Only the label and icon go into the adapter rows. The intent stays in tiles and is
        // looked up by the clicked position, so rows and tiles must keep the same order.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] t : tiles) {
            Map<String, Object> row = new HashMap<>();
            // t[0] holds a string resource id, resolved here to its text.
            row.put("title", getString((Integer) t[0]));
            row.put("icon", t[1]);
            rows.add(row);
        }
        GridView grid = findViewById(R.id.grid);
        // "icon" binds the drawable id to the ImageView and "title" binds the text to the
        // TextView.
        grid.setAdapter(new SimpleAdapter(this, rows, R.layout.item_widget,
                new String[] {"icon", "title"}, new int[] {R.id.icon, R.id.title}));
        grid.setOnItemClickListener((p, v, pos, id) -> {
            // Copies the intent, so flags added for a together launch never stick to the tile's
            // stored intent and leak into later separate launches.
            Intent it = new Intent((Intent) tiles[pos][2]);
            // LAUNCH_ADJACENT is paired with NEW_TASK, as the platform requires for adjacent
            // launches in split-screen mode.
            if (together) it.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Any failure, such as no app to open the video chat link, is swallowed and the
                // tap does nothing.
                startActivity(it);
            } catch (Throwable ignored) {}
        });
        findViewById(R.id.btn_voice).setOnClickListener(v -> VoiceAssistant.open(this, true));
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(screen(SettingsActivity.class)));
        // A LocalBroadcastManager broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(toggle, new IntentFilter("ACTION_TOGGLE_LAYOUT"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggle);
        super.onDestroy();
    }

    private Intent screen(Class<?> c) {
        return new Intent(this, c);
    }
}
