package com.elbevio.unityadmobnative.Core;

import com.google.android.gms.ads.nativead.NativeAd;

public class MetaAdFormat {
    /**
     * A native-banner ad carries no media, only its icon, so it is one with no images.
     */
    public static boolean isNativeBanner(NativeAd nativeAd) {
        return nativeAd.getImages() == null || nativeAd.getImages().isEmpty();
    }
}
