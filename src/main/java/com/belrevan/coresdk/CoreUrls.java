/*
 * Holds the six endpoint addresses that Core posts to, one per server job; the package-private
 * fields are read from inside coresdk, and each is stored as given.
 */
package com.belrevan.coresdk;

public final class CoreUrls {
    final String applyUrl;
    final String deleteUrl;
    final String existUrl;
    final String checkServerUrl;
    final String checkAppUrl;
    final String sessionKeyUrl;

    public CoreUrls(String applyUrl, String deleteUrl, String existUrl, String checkServerUrl,
                    String checkAppUrl, String sessionKeyUrl) {
        this.applyUrl = applyUrl;
        this.deleteUrl = deleteUrl;
        this.existUrl = existUrl;
        this.checkServerUrl = checkServerUrl;
        this.checkAppUrl = checkAppUrl;
        this.sessionKeyUrl = sessionKeyUrl;
    }
}
