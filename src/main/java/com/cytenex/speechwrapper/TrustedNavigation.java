/*
 * Decides whether a URL may be followed as a Replit sign-in step by accepting only two shapes: a
 * replit.com /__replshield URL, or a replit.com /silent-auth URL whose goto parameter holds such a
 * shield URL, either absolute or as a bare relative path. Each check parses with URI.create,
 * splits the raw query into decoded value lists per key, and demands an exact key set with one
 * value per key. A shield query must carry org_id equal to the given org id and redirect equal to
 * the given preview URL. Any parse or decode failure makes the answer false.
 */
package com.cytenex.speechwrapper;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TrustedNavigation {
    private TrustedNavigation() {}

    /**
     * Returns false when rawUrl is null or unparseable; otherwise the direct shield form is tried
     * first, then the silent-auth wrapper.
     */
    static boolean isAllowedReplitAuthNavigation(String rawUrl,
                                                 String trustedPreviewUrl,
                                                 String trustedOrgId) {
        URI uri = parse(rawUrl);
        return uri != null
            && (isTrustedShieldUrl(uri, trustedPreviewUrl, trustedOrgId)
            || isTrustedSilentAuthUrl(uri, trustedPreviewUrl, trustedOrgId));
    }

    private static boolean isTrustedSilentAuthUrl(URI uri,
                                                  String trustedPreviewUrl,
                                                  String trustedOrgId) {
        if (!isReplitHttpsPath(uri, "/silent-auth")) return false;

        Map<String, List<String>> query = parseQuery(uri.getRawQuery());
        // A missing key, an extra key or a null map all fail here, so
        // ?privateDevDomain=true&goto=x&foo=1 is rejected.
        if (!hasExactly(query, Set.of("privateDevDomain", "goto"))) return false;
        // The three-argument singleValue also rejects repeated keys, so
        // privateDevDomain=true&privateDevDomain=true fails.
        if (!singleValue(query, "privateDevDomain", "true")) return false;

        // The goto value is already percent-decoded by parseQuery, so the inner URL is parsed
        // directly; a repeated goto gives null from singleValue and then null from parse.
        URI gotoUri = parse(singleValue(query, "goto"));
        return gotoUri != null
            && (isTrustedShieldUrl(gotoUri, trustedPreviewUrl, trustedOrgId)
            || isTrustedRelativeShieldPath(gotoUri, trustedPreviewUrl, trustedOrgId));
    }

    private static boolean isTrustedShieldUrl(URI uri,
                                              String trustedPreviewUrl,
                                              String trustedOrgId) {
        if (!isReplitHttpsPath(uri, "/__replshield")) return false;
        return hasTrustedShieldQuery(uri, trustedPreviewUrl, trustedOrgId);
    }

    private static boolean isTrustedRelativeShieldPath(URI uri,
                                                       String trustedPreviewUrl,
                                                       String trustedOrgId) {
        // Only a path-plus-query reference such as /__replshield?org_id=...&redirect=... passes;
        // any scheme, host, user info or fragment is refused.
        if (uri.getScheme() != null
            || uri.getRawAuthority() != null
            || !"/__replshield".equals(uri.getRawPath())
            || uri.getRawUserInfo() != null
            || uri.getRawFragment() != null) {
            return false;
        }
        return hasTrustedShieldQuery(uri, trustedPreviewUrl, trustedOrgId);
    }

    private static boolean hasTrustedShieldQuery(URI uri,
                                                 String trustedPreviewUrl,
                                                 String trustedOrgId) {
        Map<String, List<String>> query = parseQuery(uri.getRawQuery());
        if (!hasExactly(query, Set.of("org_id", "redirect"))) return false;
        if (!singleValue(query, "org_id", trustedOrgId)) return false;

        String redirectValue = singleValue(query, "redirect");
        URI redirectUri = parse(redirectValue);
        // redirect must first equal the preview URL as a string, and isExactPreviewUrl then
        // requires that string to be an https origin with path "/" and no query, so a preview URL
        // without the trailing slash never matches.
        return redirectValue != null
            && redirectValue.equals(trustedPreviewUrl)
            && isExactPreviewUrl(redirectUri, trustedPreviewUrl);
    }

    /**
     * Host and scheme ignore case, but the raw, still-encoded path is compared, so
     * /%5F%5Freplshield does not count as /__replshield; an explicit :443 is accepted like the
     * default port.
     */
    private static boolean isReplitHttpsPath(URI uri, String path) {
        return uri != null
            && "https".equalsIgnoreCase(uri.getScheme())
            && "replit.com".equalsIgnoreCase(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && path.equals(uri.getRawPath())
            && uri.getRawUserInfo() == null
            && uri.getRawFragment() == null;
    }

    private static boolean isExactPreviewUrl(URI uri, String trustedPreviewUrl) {
        return uri != null
            && uri.toString().equals(trustedPreviewUrl)
            && "https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && "/".equals(uri.getRawPath())
            && uri.getRawUserInfo() == null
            && uri.getRawQuery() == null
            && uri.getRawFragment() == null;
    }

    private static boolean hasExactly(Map<String, List<String>> query, Set<String> expectedKeys) {
        // A null map from parseQuery never equals a set, so an empty or malformed query fails
        // here.
        return query != null && query.keySet().equals(expectedKeys);
    }

    private static boolean singleValue(Map<String, List<String>> query,
                                       String key,
                                       String expectedValue) {
        // Callers run this only after hasExactly, so query is non-null and the key is present.
        List<String> values = query.get(key);
        return values != null && values.size() == 1 && values.get(0).equals(expectedValue);
    }

    private static String singleValue(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values != null && values.size() == 1 ? values.get(0) : null;
    }

    private static URI parse(String value) {
        if (value == null) return null;
        try {
            // URI.create throws IllegalArgumentException on bad syntax; mapping it to null lets
            // callers simply return false.
            return URI.create(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // Returns null for an empty query or any malformed or undecodable pair.
    private static Map<String, List<String>> parseQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) return null;

        Map<String, List<String>> values = new HashMap<>();
        // The limit -1 keeps trailing empty pieces, so a trailing & yields an empty pair that
        // fails the separator test instead of being dropped.
        for (String pair : rawQuery.split("&", -1)) {
            int separator = pair.indexOf('=');
            // A separator of -1 means no "=", and 0 means an empty key; an empty value such as
            // goto= is still allowed through.
            if (separator <= 0) return null;

            String key = decode(pair.substring(0, separator));
            String value = decode(pair.substring(separator + 1));
            if (key == null || value == null || key.isEmpty()) return null;
            // Repeated keys collect into one list so singleValue can detect and reject duplicates.
            values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
        }
        return values;
    }

    private static String decode(String value) {
        try {
            // URLDecoder turns + into a space and throws IllegalArgumentException on a bad %
            // escape such as %zz, which becomes null and makes parseQuery reject the whole query.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
