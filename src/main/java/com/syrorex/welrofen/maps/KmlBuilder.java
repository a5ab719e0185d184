/*
 * Builds a KML document that places up to five live channels per country at a fixed point for that
 * country, each linking back into the app through a custom-scheme play URL. Countries come from
 * AppContentRegistry.DATA in its iteration order. Countries without an entry in the centroid table
 * are skipped, so that table limits which countries appear. All placemarks for one country share a
 * single coordinate and stack on the map, and a placeholder placemark keeps the document from
 * being empty.
 */
package com.syrorex.welrofen.maps;

import com.syrorex.welrofen.AppContentRegistry;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class KmlBuilder {
    private KmlBuilder() {}

    /**
     * Maps a country name to {latitude, longitude}. The lookup uses the exact string, so keys must
     * match the registry's country keys character for character.
     */
    private static final Map<String, double[]> CENTROIDS = new LinkedHashMap<>();
    static {
        CENTROIDS.put("United States", new double[]{39.0, -98.0});
        CENTROIDS.put("United Kingdom", new double[]{54.0, -2.0});
        CENTROIDS.put("France", new double[]{46.0, 2.0});
        CENTROIDS.put("Germany", new double[]{51.0, 10.0});
        CENTROIDS.put("Spain", new double[]{40.0, -4.0});
        CENTROIDS.put("Italy", new double[]{42.0, 12.0});
        CENTROIDS.put("Portugal", new double[]{39.0, -8.0});
        CENTROIDS.put("Russia", new double[]{61.0, 105.0});
        CENTROIDS.put("China", new double[]{35.0, 103.0});
        CENTROIDS.put("Japan", new double[]{36.0, 138.0});
        CENTROIDS.put("India", new double[]{22.0, 79.0});
        CENTROIDS.put("Brazil", new double[]{-14.0, -52.0});
        CENTROIDS.put("Canada", new double[]{56.0, -106.0});
        CENTROIDS.put("Australia", new double[]{-25.0, 133.0});
        CENTROIDS.put("Mexico", new double[]{23.0, -102.0});
        CENTROIDS.put("Argentina", new double[]{-34.0, -64.0});
        CENTROIDS.put("South Africa", new double[]{-30.0, 25.0});
        CENTROIDS.put("Egypt", new double[]{26.0, 30.0});
        CENTROIDS.put("Saudi Arabia", new double[]{24.0, 45.0});
        CENTROIDS.put("United Arab Emirates", new double[]{24.3, 54.5});
        CENTROIDS.put("Turkey", new double[]{39.0, 35.0});
        CENTROIDS.put("Qatar", new double[]{25.3, 51.2});
        CENTROIDS.put("Morocco", new double[]{31.0, -7.0});
        CENTROIDS.put("Nigeria", new double[]{9.0, 8.0});
        CENTROIDS.put("Kenya", new double[]{0.0, 37.9});
        CENTROIDS.put("Ethiopia", new double[]{9.1, 40.5});
    }

    public static String buildKml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        sb.append("<Document>\n");
        sb.append("  <name>WelroFen Channels</name>\n");
        sb.append("  <Style id=\"channelStyle\">\n");
        sb.append("    <IconStyle><scale>1.2</scale><Icon><href>http://maps.google.com/mapfiles/kml/paddle/red-circle.png</href></Icon></IconStyle>\n");
        sb.append("  </Style>\n");

        int total = 0;
        for (Map.Entry<String, AppContentRegistry.Language> e : AppContentRegistry.DATA.entrySet()) {
            String country = e.getKey();
            double[] ctr = CENTROIDS.get(country);
            if (ctr == null) continue;

            List<AppContentRegistry.ContentLink> live = AppContentRegistry.get(country, AppContentRegistry.Category.LIVE);
            // A null list gives a limit of 0, so live.get is never reached; 8 live links give a
            // limit of 5, and 3 links give 3.
            int limit = Math.min(5, (live == null ? 0 : live.size()));
            for (int i = 0; i < limit; i++) {
                AppContentRegistry.ContentLink c = live.get(i);
                // Skipped entries still use one of the five slots, so a country can show fewer
                // than five placemarks even when later links have URLs.
                if (c.url == null || c.url.isEmpty()) continue;

                // A null title becomes the text "null" through string concatenation before
                // escaping.
                String name = escape(c.title + " (" + country + ")");
                // Both values are form-URL-encoded, so an '&' or '=' inside them cannot split the
                // query; a title of "A&B" becomes "A%26B" and spaces become '+'.
                String url = "welrofen://play?title=" + urlEncode(c.title) + "&url=" + urlEncode(c.url);

                sb.append("  <Placemark>\n");
                sb.append("    <name>").append(name).append("</name>\n");
                sb.append("    <styleUrl>#channelStyle</styleUrl>\n");
                // The link sits inside CDATA, so the '&' between its query parameters needs no XML
                // escaping.
                sb.append("    <description><![CDATA[<a href=\"").append(url).append("\">Open in WelroFen</a>]]></description>\n");
                // KML coordinates are longitude,latitude,altitude
                sb.append("    <Point><coordinates>")
                        .append(String.format(Locale.US, "%.6f,%.6f,0", ctr[1], ctr[0]))
                        .append("</coordinates></Point>\n");
                sb.append("  </Placemark>\n");
                total++;
            }
        }

        // The counter is zero when no country matched or every link was skipped, and in that case
        // a single placeholder at 0,0 is emitted.
        if (total == 0) {
            sb.append("  <Placemark><name>No channels available</name><Point><coordinates>0,0,0</coordinates></Point></Placemark>\n");
        }

        sb.append("</Document>\n</kml>\n");
        return sb.toString();
    }

    private static String escape(String s) {
        if (s == null) return "";
        // Ampersands are replaced first so that entities added by the later replaces are not
        // escaped twice; "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String urlEncode(String s) {
        // UTF-8 is a charset every Java platform must support, so the raw-string fallback is not
        // expected to run.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception ignored) { return s; }
    }
}
