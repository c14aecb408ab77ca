/*
 * Holds the same six endpoints as CoreUrls, in the same constructor order; the test fills them
 * with the server paths apply, delete, exist, checkServer, checkApp and sessionKey.
 */
package com.belrevan.unikeysdk;

public class UnikeyUrls {
    final String applyUrl;
    final String deleteUrl;
    final String existUrl;
    final String checkServerUrl;
    final String checkAppUrl;
    final String sessionKeyUrl;

    public UnikeyUrls(String applyUrl, String deleteUrl, String existUrl, String checkServerUrl,
                      String checkAppUrl, String sessionKeyUrl) {
        this.applyUrl = applyUrl;
        this.deleteUrl = deleteUrl;
        this.existUrl = existUrl;
        this.checkServerUrl = checkServerUrl;
        this.checkAppUrl = checkAppUrl;
        this.sessionKeyUrl = sessionKeyUrl;
    }
}
