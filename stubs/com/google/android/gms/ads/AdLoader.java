/*
 * Stand-in for the Google Mobile Ads SDK (its ad servers are out of reach): called members only,
 * plus the stand-in ad network, a queue of ads per ad unit that serve() fills.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class AdLoader {
    private static final Map<String, Queue<NativeAd>> network = new HashMap<>();

    private final String adUnit;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder b) {
        adUnit = b.adUnit;
        nativeAdListener = b.nativeAdListener;
        adListener = b.adListener;
    }

    /** Puts an ad in the stand-in network, for the next request of its ad unit. */
    public static synchronized void serve(String adUnit, NativeAd ad) {
        network.computeIfAbsent(adUnit, k -> new ArrayDeque<>()).add(ad);
    }

    private static synchronized NativeAd next(String adUnit) {
        Queue<NativeAd> ads = network.get(adUnit);
        return ads == null ? null : ads.poll();
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAd ad = next(adUnit);
            if (ad == null) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError("No ad to show for " + adUnit));
                return;
            }
            ad.attach(adListener);
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(ad);
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final String adUnit;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnit) { this.adUnit = adUnit; }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public AdLoader build() { return new AdLoader(this); }
    }
}
