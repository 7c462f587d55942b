package com.elbevio.unityadmobnative.Core;

import android.app.Activity;

/**
 * Holds the Activity that the Unity host hands to the plug-in; the ad classes read it from here.
 */
public class NativeAdsManager {
    private static final NativeAdsManager instance = new NativeAdsManager();

    private Activity activity;

    public static NativeAdsManager getInstance() { return instance; }

    public Activity getActivity() { return activity; }

    public void setActivity(Activity activity) { this.activity = activity; }
}
