/*
 * Video player that plays the URL passed in the "url" extra with ExoPlayer and prefers audio and
 * subtitle tracks in the device language. Leaving by the home button asks for picture-in-picture
 * on API 26 and up. The player is built in onCreate and released in onDestroy. Below API 24 it is
 * also released in onStop, after which onStart rebuilds the activity to get a new player.
 */
package com.syrorex.welrofen;

import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

public class MediaPlayerActivity extends AppCompatActivity {

    private SimpleExoPlayer player;

    private PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_media_player);

        // Follow the device orientation sensor
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        this.playerView = findViewById(R.id.playerView);
        this.player = new SimpleExoPlayer.Builder(this).build();
        this.playerView.setPlayer(this.player);

        // Prefer audio and text tracks in current system language
        try {
            // A tag such as "en-US" is set for both audio and text; if this fails, the player
            // keeps its default track selection.
            String lang = Locale.getDefault().toLanguageTag();
            this.player.setTrackSelectionParameters(
                this.player.getTrackSelectionParameters().buildUpon()
                    .setPreferredAudioLanguage(lang)
                    .setPreferredTextLanguage(lang)
                    .build()
            );
        } catch (Throwable ignore) {}

        String url = getIntent().getStringExtra("url");
        // A missing extra becomes an empty URI, so the player is still prepared and started, but
        // with an empty media URI.
        this.player.setMediaItem(MediaItem.fromUri(Uri.parse(url == null ? "" : url)));
        this.player.prepare();
        this.player.play();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // A fixed 16:9 window is requested whatever the video's shape; a refusal by the system
            // is swallowed.
            Rational ratio = new Rational(16, 9);
            builder.setAspectRatio(ratio);
            try {
                enterPictureInPictureMode(builder.build());
            } catch (Throwable ignore) {}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A player released by onStop is gone; the activity is built again with a new one.
        if (this.player == null) recreate();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From API 24 on, the player is neither released nor paused here, so it keeps playing
        // until onDestroy.
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            SimpleExoPlayer exoPlayer = this.player;
            if (exoPlayer != null) {
                exoPlayer.release();
                this.player = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        SimpleExoPlayer p = this.player;
        if (p != null) {
            // Release failures are ignored so that super.onDestroy always runs.
            try { p.release(); } catch (Throwable ignore) {}
            this.player = null;
        }
        super.onDestroy();
    }
}
