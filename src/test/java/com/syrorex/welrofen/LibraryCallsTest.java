/*
 * Checks, under Robolectric, how Device.isTv recognizes a television. It also checks that
 * KmlBuilder places live channels at country centroids with numbers that do not depend on the
 * locale, and that LangGetter finds AppContentRegistry language keys by name. Each test sets its
 * state through shadows or the default locale, and restores the locale it changes.
 */
package com.syrorex.welrofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.syrorex.welrofen.maps.KmlBuilder;
import com.syrorex.welrofen.util.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Test
    public void isTvByLeanbackFeature() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(Device.isTv(app));
        // The leanback feature alone, without a television UI mode, is enough to turn isTv to
        // true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(Device.isTv(app));
    }

    @Test
    @Config(qualifiers = "television")
    public void isTvByUiMode() {
        assertTrue(Device.isTv(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void kmlPlacesLiveChannelsOnCountryCentroids() throws Exception {
        Locale def = Locale.getDefault();
        // German writes decimals with a comma, so the dotted coordinates checked below show that
        // the builder ignores the default locale. The finally block puts the locale back for later
        // tests.
        Locale.setDefault(Locale.GERMANY);
        String kml;
        try { kml = KmlBuilder.buildKml(); } finally { Locale.setDefault(def); }
        AppContentRegistry.ContentLink fr = AppContentRegistry.get("France", AppContentRegistry.Category.LIVE).get(0);
        int at = kml.indexOf("<name>" + fr.title + " (France)</name>");
        assertTrue(kml, at > 0);
        // Cuts out only France's placemark, so the link and coordinate checks cannot match another
        // country's entry.
        String mark = kml.substring(at, kml.indexOf("</Placemark>", at));
        assertTrue(mark, mark.contains("welrofen://play?title=" + URLEncoder.encode(fr.title, "UTF-8")
                + "&url=" + URLEncoder.encode(fr.url, "UTF-8") + "\">"));
        assertTrue(mark, mark.contains("<coordinates>2.000000,46.000000,0</coordinates>"));
        // Language keys have no centroid; the four countries with LIVE links do.
        assertFalse(kml.contains("(English)"));
        // Splitting on the tag yields one more piece than there are placemarks.
        assertEquals(4, kml.split("<Placemark>").length - 1);
    }

    @Test
    public void langGetterFindsKeysByName() {
        LangGetter g = new LangGetter();
        // apply gives an entry whose links map, keyed by category, holds the same list that the
        // registry returns.
        assertEquals(AppContentRegistry.get("French", AppContentRegistry.Category.NEWS),
                g.apply("French").links.get(AppContentRegistry.Category.NEWS));
        assertNull(g.apply("Klingon"));
    }
}
