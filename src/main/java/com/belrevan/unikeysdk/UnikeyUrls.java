package com.belrevan.unikeysdk;

public class UnikeyUrls {
    final String a;
    final String b;
    final String c;
    final String d;
    final String e;
    final String f;

    public UnikeyUrls(String applyUrl, String deleteUrl, String existUrl, String checkServerUrl,
                      String checkAppUrl, String sessionKeyUrl) {
        this.a = applyUrl;
        this.b = deleteUrl;
        this.c = existUrl;
        this.d = checkServerUrl;
        this.e = checkAppUrl;
        this.f = sessionKeyUrl;
    }
}
