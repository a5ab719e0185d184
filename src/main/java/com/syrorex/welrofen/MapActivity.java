/*
 * Shows a world map image in a zoomable view and offers a button that opens Google Maps. The
 * drawable is looked up by name at runtime, and a toast reports a missing asset or a failure to
 * load it. The view is fitted to the screen once, after its first layout.
 */
package com.syrorex.welrofen;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

public class MapActivity extends AppCompatActivity {

    private ZoomableImageView map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Show screen title
        setTitle(getString(R.string.world_map_languages));
        map = findViewById(R.id.worldMap);

        // Load world map drawable looked up by name (map_world)
        int resId = getResources().getIdentifier("map_world", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists, which leads to the
        // not-found toast branch.
        if (resId != 0) {
            try {
                Drawable d = AppCompatResources.getDrawable(this, resId);
                if (d != null) {
                    map.setImageDrawable(d);
                }
            } catch (Throwable t) {
                // Loading failed: tell the user
                try {
                    Toast.makeText(this, "Map asset failed to load", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignore) {}
            }
        } else {
            // If asset missing, keep it friendly
            try {
                Toast.makeText(this, "World map asset not found; showing placeholder", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignore) {}
        }

        // After layout, fit to screen
        map.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the fit runs only once, on the first layout
                // pass, when the view has its measured size.
                map.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                map.fitToCenter();
            }
        });

        // Wire "Open in Google Maps" button
        Button btn = findViewById(R.id.btnOpenMaps);
        if (btn != null) {
            btn.setOnClickListener(v -> openInGoogleMaps());
        }
    }

    private void openInGoogleMaps() {
        try {
            // Prefer the Maps app if installed
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps"));
            // Limiting the intent to the Maps package makes startActivity throw when that app is
            // absent. The catch then retries the same URL without a package so any browser can
            // take it, and only when both fail does a toast appear.
            i.setPackage("com.google.android.apps.maps");
            startActivity(i);
        } catch (Throwable t) {
            try {
                // Fallback to default browser
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps")));
            } catch (Throwable ignore) {
                Toast.makeText(this, getString(R.string.maps_open_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
