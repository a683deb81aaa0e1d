/*
 * Static helpers that build the user center's URLs.
 */
package cn.m4399.operate.extension.index;

/**
 * Builds the URLs of the user center's pages.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Adds "name=value" pairs to the URL's query, before its fragment (single-page apps keep their
     * route there).
     */
    public static String appendQuery(String url, String query) {
        int hash = url.indexOf('#');
        String head = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        // For "page#/home" and "y=2" the head has no '?', giving "page?y=2#/home"; for "page?x=1"
        // the result is "page?x=1&y=2".
        return head + (head.indexOf('?') < 0 ? '?' : '&') + query + fragment;
    }
}
