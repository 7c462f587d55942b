/*
 * Stand-in for the Google Mobile Ads SDK (its ad servers are out of reach): setNativeAd makes the
 * registered asset views clickable and posts the ad's impression.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView, callToActionView, bodyView, advertiserView, iconView;
    private MediaView mediaView;

    public NativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setHeadlineView(View view) { headlineView = view; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public void setBodyView(View view) { bodyView = view; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public void setIconView(View view) { iconView = view; }
    public void setMediaView(MediaView view) { mediaView = view; }

    public void setNativeAd(NativeAd ad) {
        for (View v : new View[]{headlineView, callToActionView, bodyView, advertiserView, iconView, mediaView}) {
            if (v != null) v.setOnClickListener(clicked -> ad.click());
        }
        new Handler(Looper.getMainLooper()).post(ad::impress);
    }
}
