/* Stand-in for the Google Mobile Ads SDK (its ad servers are out of reach): called members only. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdClicked() {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
