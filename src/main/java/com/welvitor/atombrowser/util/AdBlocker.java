/*
 * Blocks ad requests by checking a URL's host against a static set of domain names loaded from the
 * app asset ad_block_blacklist.txt. initBlacklist must run first, since shouldBlock reads that
 * same set and finds nothing in it until it is filled. A blocked request can be answered with
 * emptyResponse, an empty plain-text body.
 */
package com.welvitor.atombrowser.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import okhttp3.HttpUrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import okio.BufferedSource;
import okio.Okio;

public class AdBlocker {

    /**
     * Shared by every caller and filled only by readBlacklist; a second initBlacklist call adds
     * the file's lines again, and the set drops the duplicates.
     */
    private static final Set<String> blacklist = new HashSet<>();

    // returns empty in-memory bytestream replacement for resource
    public static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    public static void initBlacklist(Context context) {
        try {
            readBlacklist(context);
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    /**
     * A URL that HttpUrl.parse cannot parse gives an empty host and is not blocked.
     */
    public static boolean shouldBlock(String url) {
        HttpUrl u = HttpUrl.parse(url);
        String host = (u != null) ? u.host() : "";
        return isBlockedDomain(host);
    }

    // checks the host and each of its parent domains against the blacklist
    private static boolean isBlockedDomain(String host) {
        if (TextUtils.isEmpty(host)) return false;
        int indexOfDot = host.indexOf(".");
        // A host without a dot, such as a bare "com" reached by stripping labels, is never looked
        // up, so a top-level domain alone cannot match.
        if (indexOfDot < 0) return false;
        // For "ads.example.com" the lookups are "ads.example.com" and then "example.com"; "com"
        // then stops at the dot check. The length test stops the recursion on a trailing dot.
        return blacklist.contains(host) || (indexOfDot + 1 < host.length() && isBlockedDomain(host.substring(indexOfDot + 1)));
    }

    private static void readBlacklist(Context context) throws IOException {
        InputStream stream = context.getAssets().open("ad_block_blacklist.txt");
        BufferedSource source = Okio.buffer(Okio.source(stream));
        String line;
        while ((line = source.readUtf8Line()) != null) {
            // Each line is trimmed before it is stored, so entries must match hosts exactly apart
            // from surrounding spaces; blank lines are skipped.
            if (!TextUtils.isEmpty(line.trim())) blacklist.add(line.trim());
        }
        source.close();
        stream.close();
    }
}
