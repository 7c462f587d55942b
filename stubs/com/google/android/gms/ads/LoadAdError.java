/* Stand-in for the Google Mobile Ads SDK (its ad servers are out of reach): called members only. */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
