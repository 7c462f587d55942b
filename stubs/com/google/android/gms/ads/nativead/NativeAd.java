/*
 * Stand-in for the Google Mobile Ads SDK (its ad servers are out of reach): a plain ad built from
 * its assets and its value. A destroyed ad sends no click and no paid event.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

import java.util.List;

public class NativeAd {
    private final String headline, body, callToAction, advertiser;
    private final Image icon;
    private final List<Image> images;
    private final AdValue value;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean destroyed;

    public NativeAd(String headline, String body, String callToAction, String advertiser,
                    Image icon, List<Image> images, AdValue value) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.icon = icon;
        this.images = images;
        this.value = value;
    }

    public String getHeadline() { return headline; }
    public String getBody() { return body; }
    public String getCallToAction() { return callToAction; }
    public String getAdvertiser() { return advertiser; }
    public Image getIcon() { return icon; }
    public List<Image> getImages() { return images; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }

    public void destroy() { destroyed = true; }

    /** The loader that served this ad hands in its listener, which gets the ad's clicks. */
    public void attach(AdListener listener) { adListener = listener; }

    void click() {
        if (!destroyed && adListener != null) adListener.onAdClicked();
    }

    void impress() {
        if (!destroyed && paidListener != null) paidListener.onPaidEvent(value);
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) { this.drawable = drawable; }

        public Drawable getDrawable() { return drawable; }
    }
}
