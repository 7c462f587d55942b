/* Stand-in for the Google Mobile Ads SDK (its ad servers are out of reach): called members only. */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
