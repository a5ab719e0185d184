/*
 * Holds a fixed, in-memory table of channel links keyed by language or country name and grouped by
 * category, filled once by the static initializer. Each add call goes through put, which creates
 * the key's Language on first use, records the key in either the language or the country list, and
 * stores that category's links, so DATA keeps first-appearance order. Readers get copies from
 * getLanguageKeys, getCountryKeys and get. search walks DATA in that same order and keeps only the
 * first matching link per url. The shown code fills the table only from the static initializer.
 */
package com.syrorex.welrofen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's built-in channel directory: public channel pages by language or country and category.
 */
public final class AppContentRegistry {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private AppContentRegistry() {}

    /** The first value is the category the main screen opens with. */
    public enum Category { LIVE, NEWS, EDUCATION, HEALTH, MUSIC, SPORTS, MOVIES, SOCIAL, GAMES, BUSINESS, ECONOMIC }

    /**
     * An immutable title and url pair; the url string is what search and UrlFilter compare to drop
     * repeated links.
     */
    public static final class ContentLink {
        public final String title;
        public final String url;
        public ContentLink(String title, String url) { this.title = title; this.url = url; }
    }

    /** One key's links by category. */
    public static final class Language {
        /**
         * EnumMap iterates in Category declaration order, so search visits a key's categories in
         * that order, whatever order they were added in.
         */
        final Map<Category, List<ContentLink>> links = new EnumMap<>(Category.class);
    }

    /** Every language and country key, in table order. */
    public static final Map<String, Language> DATA = new LinkedHashMap<>();
    /**
     * Names in the order they were first added. A name goes only into the list of the call that
     * created its DATA entry, so a later call through the other add method for the same name
     * leaves both lists unchanged.
     */
    private static final List<String> LANGUAGES = new ArrayList<>();
    private static final List<String> COUNTRIES = new ArrayList<>();

    static {
        // Pairs of title and URL per category. English covers every category.
        addLang("English", Category.LIVE,
                "Al Jazeera English Live", "https://www.aljazeera.com/live",
                "NASA+ Live", "https://plus.nasa.gov/",
                "WelroFen Channel Guide", "https://ownsite.example/channels",
                "Big Buck Bunny (HLS test stream)", "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8");
        addLang("English", Category.NEWS,
                "BBC News", "https://www.bbc.com/news",
                "Reuters", "https://www.reuters.com/");
        addLang("English", Category.EDUCATION,
                "Khan Academy", "https://www.khanacademy.org/",
                "TED Talks", "https://www.ted.com/talks");
        addLang("English", Category.HEALTH, "WHO News", "https://www.who.int/news-room");
        addLang("English", Category.MUSIC, "BBC Radio 1", "https://www.bbc.co.uk/sounds/play/live:bbc_radio_one");
        addLang("English", Category.SPORTS,
                "BBC Sport", "https://www.bbc.com/sport",
                "ESPN", "https://www.espn.com/");
        addLang("English", Category.MOVIES, "Internet Archive Feature Films", "https://archive.org/details/feature_films");
        addLang("English", Category.SOCIAL, "Reddit", "https://www.reddit.com/");
        addLang("English", Category.GAMES, "Twitch Games", "https://www.twitch.tv/directory");
        addLang("English", Category.BUSINESS, "Bloomberg Live", "https://www.bloomberg.com/live");
        addLang("English", Category.ECONOMIC, "IMF News", "https://www.imf.org/en/News");
        addLang("French", Category.LIVE, "France 24 en direct", "https://www.france24.com/fr/direct");
        addLang("French", Category.NEWS, "Le Monde", "https://www.lemonde.fr/");
        addLang("Spanish", Category.LIVE, "RTVE Play en directo", "https://www.rtve.es/play/directo/");
        addLang("Spanish", Category.NEWS, "El País", "https://elpais.com/");
        // Country keys share DATA with language keys, so a country spelled like an existing
        // language would merge into that Language entry.
        addCountry("United States", Category.LIVE, "PBS Livestream", "https://www.pbs.org/livestream/");
        addCountry("United States", Category.NEWS, "NPR News", "https://www.npr.org/sections/news/");
        addCountry("United Kingdom", Category.LIVE, "BBC One Live", "https://www.bbc.co.uk/iplayer/live/bbcone");
        // This BBC News url is also under English NEWS. A search with a null key returns it once,
        // from English, because English comes first in DATA.
        addCountry("United Kingdom", Category.NEWS,
                "Sky News", "https://news.sky.com/",
                "BBC News", "https://www.bbc.com/news");
        addCountry("United Kingdom", Category.SPORTS, "Sky Sports", "https://www.skysports.com/");
        addCountry("France", Category.LIVE, "France 24 Live", "https://www.france24.com/en/live");
        addCountry("France", Category.SPORTS, "L'Equipe", "https://www.lequipe.fr/");
        addCountry("Germany", Category.LIVE, "DW Live TV", "https://www.dw.com/en/live-tv/channel-english");
        addCountry("Germany", Category.NEWS, "Tagesschau", "https://www.tagesschau.de/");
    }

    /**
     * Language keys go into LANGUAGES.
     */
    private static void addLang(String name, Category cat, String... pairs) { put(LANGUAGES, name, cat, pairs); }

    /**
     * Country keys go into COUNTRIES.
     */
    private static void addCountry(String name, Category cat, String... pairs) { put(COUNTRIES, name, cat, pairs); }

    /**
     * Reads pairs two at a time. The i + 1 < length bound drops a trailing title that has no url,
     * so three strings give one link. A second call for the same key and category replaces that
     * category's list instead of appending to it.
     */
    private static void put(List<String> keys, String name, Category cat, String... pairs) {
        Language l = DATA.get(name);
        if (l == null) { l = new Language(); DATA.put(name, l); keys.add(name); }
        List<ContentLink> list = new ArrayList<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) list.add(new ContentLink(pairs[i], pairs[i + 1]));
        l.links.put(cat, list);
    }

    /**
     * Returns a copy, so callers cannot reorder or grow the registry's own list.
     */
    public static List<String> getLanguageKeys() { return new ArrayList<>(LANGUAGES); }

    public static List<String> getCountryKeys() { return new ArrayList<>(COUNTRIES); }

    /** That key's Language, or null for an unknown key. */
    public static Language lang(String name) { return name == null ? null : DATA.get(name); }

    /** That key's links in that category; empty for an unknown key or an empty category. */
    public static List<ContentLink> get(String key, Category cat) {
        // A null key returns null without touching DATA.
        Language l = lang(key);
        List<ContentLink> list = l == null ? null : l.links.get(cat);
        // Every call returns a new mutable list. An unknown key and a category with no entry both
        // give an empty list.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Links whose title contains q ignoring case. A null key searches every key and a null cat
     * every category. Each url appears once, the first hit in table order.
     */
    public static List<ContentLink> search(String key, Category cat, String q) {
        List<ContentLink> out = new ArrayList<>();
        // A null query becomes "", and every title contains "", so a null or empty q returns every
        // link of the chosen keys and categories, one per url.
        String needle = q == null ? "" : q.toLowerCase(Locale.ROOT);
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, Language> e : DATA.entrySet()) {
            // Keys are compared exactly, with case, so "english" matches nothing.
            if (key != null && !key.equals(e.getKey())) continue;
            for (Map.Entry<Category, List<ContentLink>> c : e.getValue().links.entrySet()) {
                if (cat != null && cat != c.getKey()) continue;
                for (ContentLink l : c.getValue()) {
                    // Because && short-circuits, a url is recorded in seen only when its title
                    // matches. A url whose first entry does not match can therefore still be added
                    // from a later entry whose title does.
                    if (l.title.toLowerCase(Locale.ROOT).contains(needle) && seen.add(l.url)) out.add(l);
                }
            }
        }
        return out;
    }
}
