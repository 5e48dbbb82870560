package com.welvitor.atombrowser.util;

import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;

/**
 * Turns what was typed in the address bar into the URL to load.
 */
public class UrlResolver {
    /**
     * Search URLs by the stored search engine value, in the order of the settings list: default,
     * Google, Bing, Baidu. The default engine is Google, whose suggestions the address bar shows.
     */
    private static final String[] SEARCH_URLS = {
            "https://www.google.com/search?q=",
            "https://www.google.com/search?q=",
            "https://www.bing.com/search?q=",
            "https://www.baidu.com/s?wd="
    };

    /**
     * A URL with a scheme is kept, an address without one gets "http://", and any other text
     * becomes a search; an unknown engine value searches with the default engine.
     */
    public static String resolve(String text, int searchEngine) {
        String input = StringUtils.nullToEmpty(text).trim();
        if (URLUtil.isValidUrl(input)) {
            return input;
        }
        if (!input.contains(" ") && Patterns.WEB_URL.matcher(input).matches()) {
            return "http://" + input;
        }
        int engine = searchEngine >= 0 && searchEngine < SEARCH_URLS.length ? searchEngine : 0;
        return SEARCH_URLS[engine] + Uri.encode(input);
    }
}
