/* Stand-in for the Google Mobile Ads SDK (its ad servers are out of reach): called members only. */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;

    public static class Builder {
        public Builder setAdChoicesPlacement(int placement) { return this; }
        public Builder setVideoOptions(VideoOptions options) { return this; }
        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
