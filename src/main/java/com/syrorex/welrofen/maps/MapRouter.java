/*
 * Builds a geo: URI and a web maps search URL from the trimmed query and starts the first of three
 * intents that succeeds. A toast appears only if all three fail.
 */
package com.syrorex.welrofen.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.syrorex.welrofen.R;

/** Opens a place search in a maps app, else the maps web search. */
public final class MapRouter {
    private MapRouter() {}

    public static void openSearch(Context ctx, String query) {
        String q = query == null ? "" : query.trim();
        // Uri.encode percent-encodes the text, so "Eiffel Tower" becomes "Eiffel%20Tower". A null
        // query becomes an empty search.
        Uri geo = Uri.parse("geo:0,0?q=" + Uri.encode(q));
        // Tried in order: the Maps app, any geo handler, the web search.
        Intent[] tries = {
                new Intent(Intent.ACTION_VIEW, geo).setPackage("com.google.android.apps.maps"),
                new Intent(Intent.ACTION_VIEW, geo),
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(q)))};
        for (Intent i : tries) {
            // A non-Activity context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // ActivityNotFoundException, thrown when nothing handles the intent, is caught so
                // the next intent is tried.
                ctx.startActivity(i);
                return;
            } catch (Throwable ignored) {}
        }
        Toast.makeText(ctx, R.string.maps_open_failed, Toast.LENGTH_SHORT).show();
    }
}
