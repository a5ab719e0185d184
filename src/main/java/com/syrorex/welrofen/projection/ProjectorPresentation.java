/*
 * Plays a URL with ExoPlayer on a secondary display's Presentation. The URL can come from the
 * constructor or from play. play always stores it but starts playback only once onCreate has set
 * the PlayerView, and onCreate then plays the stored URL. onStop releases the player, and a later
 * play builds a new one.
 */
package com.syrorex.welrofen.projection;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.syrorex.welrofen.R;

/** Shows a player on an external display; nothing plays until a URL is given. */
public class ProjectorPresentation extends Presentation {
    private String url;
    private PlayerView playerView;
    private ExoPlayer player;

    public ProjectorPresentation(Context outerContext, Display display, String url) {
        super(outerContext, display);
        this.url = url;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_projector);
        playerView = findViewById(R.id.playerView);
        play(url);
    }

    /** Plays the URL on the display; before the presentation is shown it is kept for onCreate. */
    public void play(String url) {
        this.url = url;
        // A null url, or a call made before onCreate, only stores the url.
        if (url == null || playerView == null) return;
        // One player is reused, so a later play replaces its media item.
        if (player == null) {
            player = new ExoPlayer.Builder(getContext()).build();
            playerView.setPlayer(player);
        }
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    /** Called when the presentation is dismissed. */
    @Override protected void onStop() {
        if (player != null) {
            // The view is detached before release so it holds no released player.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }
}
