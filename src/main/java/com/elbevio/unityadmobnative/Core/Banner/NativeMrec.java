/*
 * Loads one native ad at a time through the Google Mobile Ads SDK and shows it as a floating panel
 * window over the current activity. Load, click, close and paid events are reported to a Unity
 * GameObject. LoadMrec stores the position and auto-show choice, then either shows an ad already
 * cached or starts a load, and the load callback caches the ad and shows it on the UI thread.
 * showInternal inflates the chosen layout from a context whose display metrics are rescaled to a
 * 1080 by 1920 design (swapped in landscape), fills it in, adds it to the activity's
 * WindowManager, then moves it clear of system bars and cutouts. Volatile flags carry load, show
 * and disable state between the calling thread and the UI thread.
 */
package com.elbevio.unityadmobnative.Core.Banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elbevio.mylibrary.R;
import com.elbevio.unityadmobnative.Core.MetaAdFormat;
import com.elbevio.unityadmobnative.Core.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class NativeMrec {
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call from the callbacks
     * below.
     */
    private static final String unityGameObject = "AdsController";

    /**
     * Window size in units of the rescaled density, not device dp: with a scale of 1.333 a width
     * of 900 becomes 1200 px (see showInternal).
     */
    private static final int MREC_WIDTH_DP  = 900;
    private static final int MREC_HEIGHT_DP = 750;
    /**
     * Raw pixels added above the bottom inset for POSITION_BOTTOM only; this value is not scaled
     * by density.
     */
    private static final int BOTTOM_MARGIN_PX = 200;

    // Unity-scaled Context, cache để tránh recreate
    private WeakReference<Context> _scaledContextRef;

    /**
     * Position codes for mrecPosition; buildWindowParams lays out any value other than 1, 2 or 3
     * like POSITION_LEFT, but applySafeAreaInsets offsets only the exact left value.
     */
    public static final int POSITION_LEFT   = 0;
    public static final int POSITION_RIGHT  = 1;
    public static final int POSITION_BOTTOM = 2;
    public static final int POSITION_CENTER = 3;

    /**
     * Gravity is fixed from this value when the window is added, while each insets pass reads it
     * again.
     */
    private volatile int mrecPosition = POSITION_LEFT;
    /**
     * Set by RemoveAndDisableMrec and cleared by each LoadMrec; while it is true, ShowMrec does
     * nothing and a load that completes keeps its ad cached without showing it.
     */
    public  volatile boolean isDisableMrec = false;

    private AdLoader adLoader;
    private NativeAdView adView;
    private NativeAd cachedAd;
    /**
     * Ad unit the cached ad came from; passed to the close button handler.
     */
    private String _adUnit;
    /**
     * Layout resource picked at random; it is 0 until the first LoadMrec, and showInternal does
     * nothing while it is 0.
     */
    private int _layout;
    private boolean _autoShow = true;

    private WindowManager _windowManager;
    private WindowManager.LayoutParams _windowParams;
    /**
     * True only between a successful addView and RemoveMrec; it decides whether showInternal adds
     * the view or only repopulates it.
     */
    private boolean _windowShown = false;

    /**
     * isLoadingAd blocks overlapping loads and is cleared on every load outcome; isAdLoaded is set
     * when an ad is cached and cleared when a load starts or the shown ad is destroyed; isShowing
     * is set only after the window is added.
     */
    private volatile boolean isLoadingAd = false;
    private volatile boolean isAdLoaded  = false;
    private volatile boolean isShowing   = false;

    /**
     * Candidate layouts; LoadMrec picks one of them on every call.
     */
    private final List<Integer> mrecLayouts = Arrays.asList(
            R.layout.native_mrec_1,
            R.layout.native_mrec_2
    );

    public void LoadMrec(String adUnit) { LoadMrec(adUnit, POSITION_LEFT, true); }
    public void LoadMrec(String adUnit, int position) { LoadMrec(adUnit, position, true); }

    public void LoadMrec(String adUnit, int position, boolean isAutoShow) {
        // nextInt(2) yields 0 or 1, so each of the two layouts has even odds; the pick replaces
        // _layout even when a cached ad is reused.
        Integer randomLayoutId = mrecLayouts.get(new Random().nextInt(mrecLayouts.size()));
        LoadNativeMrec(adUnit, randomLayoutId, position, isAutoShow);
    }

    private void LoadNativeMrec(String adUnit, Integer adUnitLayoutID, int position, boolean isAutoShow) {
        Activity activity = NativeAdsManager.getInstance().getActivity();
        // Nothing is stored when there is no live activity, so the earlier position and auto-show
        // settings stay in force.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        this.isDisableMrec = false;
        this.mrecPosition  = position;
        this._autoShow     = isAutoShow;
        this._layout = adUnitLayoutID;

        // A loaded but hidden ad is reused instead of being fetched again; if the current ad is on
        // screen, the code falls through and loads a replacement, which the callback swaps into
        // the visible window.
        if (isAdLoaded && cachedAd != null && !isShowing) {
            if (isAutoShow) {
                activity.runOnUiThread(() -> showInternal(activity));
            }
            return;
        }
        // A load already in flight picks up the position and auto-show values just stored, because
        // the callback and showInternal read these fields when the load completes.
        if (isLoadingAd) return;

        isLoadingAd = true;
        isAdLoaded  = false;

        // Video ads start muted, and the AdChoices icon sits at the top right of the ad view.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .setVideoOptions(videoOptions)
                .build();

        // The loader is built only once, so the adUnit captured in these callbacks stays in use
        // for every later LoadMrec. It changes only after RemoveAndDisableMrec clears adLoader.
        // The field is read once, because RemoveAndDisableMrec can clear it on the UI thread.
        AdLoader loader = adLoader;
        if (loader == null) {
            WeakReference<Activity> activityRef = new WeakReference<>(activity);
            // The loader holds the application context; the activity is reached only through the
            // weak reference.
            loader = adLoader = new AdLoader.Builder(activity.getApplicationContext(), adUnit)
                    .withNativeAdOptions(nativeAdOptions)
                    .forNativeAd(nativeAd -> {
                        Activity a = activityRef.get();
                        // If the activity is gone, the new ad is destroyed at once and the loading
                        // flag is cleared so a later LoadMrec can start again.
                        if (a == null || a.isFinishing() || a.isDestroyed()) {
                            nativeAd.destroy();
                            isLoadingAd = false;
                            return;
                        }
                        a.runOnUiThread(() -> {
                            // Checked again because the activity can finish between posting this
                            // runnable and running it.
                            Activity safeActivity = activityRef.get();
                            if (safeActivity == null || safeActivity.isFinishing() || safeActivity.isDestroyed()) {
                                nativeAd.destroy();
                                isLoadingAd = false;
                                return;
                            }
                            isLoadingAd = false;
                            // The previous ad is destroyed before it is replaced; if it was on
                            // screen, showInternal below rebinds the view to the new ad.
                            if (cachedAd != null) cachedAd.destroy();
                            cachedAd   = nativeAd;
                            _adUnit    = adUnit;
                            isAdLoaded = true;
                            // If RemoveAndDisableMrec ran while the load was in flight, the ad is
                            // kept cached but not shown. An ad on screen is refreshed even with
                            // auto-show off, because the one it showed was just destroyed.
                            if (!isDisableMrec && (_autoShow || isShowing)) {
                                showInternal(safeActivity);
                            }
                            // Each paid event sends adUnit, the value in micros and the currency
                            // code to Unity as JSON; if building the JSON fails, that event is
                            // dropped.
                            nativeAd.setOnPaidEventListener(adValue -> {
                                try {
                                    JSONObject adValueJson = new JSONObject();
                                    adValueJson.put("adUnit", adUnit);
                                    adValueJson.put("adValue", adValue.getValueMicros());
                                    adValueJson.put("currencyCode", adValue.getCurrencyCode());
                                    impressAds(adValueJson);
                                } catch (Exception ignored) {}
                            });
                        });
                    })
                    .withAdListener(new AdListener() {
                        // Load and click are reported under the adUnit captured when the loader
                        // was built.
                        @Override public void onAdLoaded()  { adLoaded(adUnit); }
                        @Override public void onAdClicked() { adClicked(adUnit);  }
                        @Override public void onAdFailedToLoad(LoadAdError error) {
                            // Failure clears only the loading flag; isAdLoaded has stayed false
                            // since the load started, so the next LoadMrec fetches again.
                            isLoadingAd = false;
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("adUnit", adUnit);
                                obj.put("message", error.getMessage());
                                adFailedToLoad(obj);
                            } catch (Exception ignored) {}
                        }
                    }).build();
        }
        // Each call issues a new request on the shared loader, including after an earlier ad was
        // shown and removed.
        loader.loadAd(new AdRequest.Builder().build());
    }

    public void ShowMrec() {
        Activity activity = NativeAdsManager.getInstance().getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // The flags are checked on the UI thread, so they reflect any load callback or removal
        // posted earlier.
        activity.runOnUiThread(() -> {
            if (isDisableMrec || isShowing || !isAdLoaded || cachedAd == null) return;
            showInternal(activity);
        });
    }

    private void showInternal(Activity activity) {
        if (cachedAd == null || _layout == 0) return;

        Context scaledContext = getUnityScaledContext(activity);

        // The inflated view is kept across ad refreshes and dropped only by RemoveMrec, so a
        // changed _layout takes effect on the first show after a removal.
        if (adView == null) {
            adView = (NativeAdView) LayoutInflater.from(scaledContext)
                    .inflate(_layout, null);
        }

        populateNativeAdView(cachedAd, adView, _adUnit);

        if (!_windowShown) {
            // Sizes use the rescaled density: on a 1440 by 2560 portrait screen the scale is
            // min(1440/1080, 2560/1920) = 1.333, which gives a 1200 by 1000 px window.
            float density = scaledContext.getResources().getDisplayMetrics().density;
            int pxWidth  = Math.round(MREC_WIDTH_DP  * density);
            int pxHeight = Math.round(MREC_HEIGHT_DP * density);

            _windowParams = buildWindowParams(activity, pxWidth, pxHeight);
            try {
                _windowManager = activity.getWindowManager();
                _windowManager.addView(adView, _windowParams);
                _windowShown = true;
            } catch (Exception e) { return; }

            applySafeAreaInsets();
        }

        isShowing = true;
    }

    private WindowManager.LayoutParams buildWindowParams(Activity activity, int w, int h) {
        // A panel window tied to the activity floats above its content; FLAG_NOT_FOCUSABLE leaves
        // key input with the activity, and TRANSLUCENT lets transparent parts of the layout show
        // what lies beneath.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );

        // BOTTOM centres horizontally, CENTER centres both ways, and every other value is centred
        // vertically against the start or end edge.
        if (mrecPosition == POSITION_BOTTOM) {
            p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if (mrecPosition == POSITION_CENTER) {
            p.gravity = Gravity.CENTER;
        } else {
            int side = (mrecPosition == POSITION_RIGHT) ? Gravity.END : Gravity.START;
            p.gravity = Gravity.CENTER_VERTICAL | side;
        }

        // The panel is attached to the activity's window through the decor view's token.
        p.token = activity.getWindow().getDecorView().getWindowToken();
        return p;
    }

    public void RemoveMrec() {
        Activity activity = NativeAdsManager.getInstance().getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Captured first because only an ad that was on screen is destroyed; a loaded ad that
            // was never shown stays cached for the next ShowMrec or LoadMrec.
            boolean wasShowing = isShowing;
            isShowing = false;

            if (adView != null) {
                // A view added to the WindowManager is removed from it; otherwise the view is
                // detached from any parent it has.
                if (_windowShown && _windowManager != null) {
                    try { _windowManager.removeView(adView); } catch (Exception ignored) {}
                } else if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adView = null;
            }

            _windowShown   = false;
            _windowManager = null;
            _windowParams  = null;

            if (wasShowing && cachedAd != null) {
                cachedAd.destroy();
                cachedAd   = null;
                isAdLoaded = false;
            }
        });
    }

    public void RemoveAndDisableMrec() {
        // Set before the removal is posted, so a load that completes in the meantime does not show
        // its ad.
        this.isDisableMrec = true;
        RemoveMrec();
        Activity activity = NativeAdsManager.getInstance().getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            adLoader          = null;
            // Dropping the cached scaled context makes getUnityScaledContext create a new one on
            // the next show.
            _scaledContextRef = null;
        });
    }

    private void applySafeAreaInsets() {
        if (adView == null) return;

        // Offsets are read from the current root insets on each pass, so changes to the bars or
        // cutout are applied on the next layout.
        Runnable applyPosition = () -> {
            if (!_windowShown || _windowManager == null || _windowParams == null || adView == null) return;
            Activity a = NativeAdsManager.getInstance().getActivity();
            if (a == null) return;
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(a.getWindow().getDecorView());
            if (insets == null) return;

            Insets cutout = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            int offsetX = 0, offsetY = 0;
            // x and y are offsets from the gravity edge: a right-placed window with a 48 px right
            // inset gets x = 48, and bottom placement with a 48 px bottom inset gets y = 248;
            // CENTER gets no offset.
            if (mrecPosition == POSITION_LEFT)       offsetX = cutout.left;
            else if (mrecPosition == POSITION_RIGHT) offsetX = cutout.right;
            else if (mrecPosition == POSITION_BOTTOM) offsetY = cutout.bottom + BOTTOM_MARGIN_PX;

            // updateViewLayout runs only on a change, so the layout listener does not loop: an
            // update triggers a layout, and the next pass finds equal values and stops.
            if (_windowParams.x != offsetX || _windowParams.y != offsetY) {
                _windowParams.x = offsetX;
                _windowParams.y = offsetY;
                try {
                    _windowManager.updateViewLayout(adView, _windowParams);
                } catch (Exception ignored) {}
            }
        };

        adView.post(applyPosition);
        // Each layout change posts the pass again, to run after the layout has finished.
        adView.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) ->
                view.post(applyPosition));
    }

    private void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView, String adUnit) {
        TextView   headlineView   = nativeAdView.findViewById(R.id.ad_headline);
        Button     ctaButton      = nativeAdView.findViewById(R.id.ad_call_to_action);
        ImageView  iconView       = nativeAdView.findViewById(R.id.ad_icon);
        TextView   bodyView       = nativeAdView.findViewById(R.id.ad_body);
        TextView   advertiserView = nativeAdView.findViewById(R.id.ad_advertiser);

        // Each asset is bound only when the ad supplies it and the layout has its view; otherwise
        // headline and call to action keep their layout text, while body and advertiser are hidden
        // with INVISIBLE so they keep their space.
        if (nativeAd.getHeadline() != null && headlineView != null) {
            headlineView.setText(nativeAd.getHeadline());
            nativeAdView.setHeadlineView(headlineView);
        }
        if (nativeAd.getCallToAction() != null && ctaButton != null) {
            ctaButton.setText(nativeAd.getCallToAction());
            nativeAdView.setCallToActionView(ctaButton);
        }
        if (nativeAd.getBody() != null && bodyView != null) {
            bodyView.setText(nativeAd.getBody());
            bodyView.setVisibility(View.VISIBLE);
            nativeAdView.setBodyView(bodyView);
        } else {
            if (bodyView != null) bodyView.setVisibility(View.INVISIBLE);
        }
        if (advertiserView != null && nativeAd.getAdvertiser() != null) {
            advertiserView.setText(nativeAd.getAdvertiser());
            advertiserView.setVisibility(View.VISIBLE);
            nativeAdView.setAdvertiserView(advertiserView);
        } else {
            if (advertiserView != null) advertiserView.setVisibility(View.INVISIBLE);
        }
        // The icon falls back to ic_ad when the ad has no icon image.
        if (iconView != null) {
            NativeAd.Image icon = nativeAd.getIcon();
            Drawable iconDrawable = (icon != null) ? icon.getDrawable() : null;
            if (iconDrawable != null) iconView.setImageDrawable(iconDrawable);
            else iconView.setImageResource(R.drawable.ic_ad);
            nativeAdView.setIconView(iconView);
        }

        MediaView mediaView = nativeAdView.findViewById(R.id.ad_media_view);
        if (mediaView != null) nativeAdView.setMediaView(mediaView);

        // For a native-banner ad the large icon replaces the media view; otherwise the large icon
        // is removed from the layout and the media view is shown.
        boolean isNativeBanner = MetaAdFormat.isNativeBanner(nativeAd);

        ImageView iconLargeView = nativeAdView.findViewById(R.id.ad_icon_large);
        if (iconLargeView != null) {
            if (isNativeBanner) {
                NativeAd.Image icon = nativeAd.getIcon();
                Drawable iconDrawable = (icon != null) ? icon.getDrawable() : null;
                if (iconDrawable != null) iconLargeView.setImageDrawable(iconDrawable);
                else iconLargeView.setImageResource(R.drawable.ic_ad);
            }
            iconLargeView.setVisibility(isNativeBanner ? View.VISIBLE : View.GONE);
        }
        if (mediaView != null) mediaView.setVisibility(isNativeBanner ? View.GONE : View.VISIBLE);

        // setNativeAd comes after every asset view is registered, since it ties the ad to the
        // views set so far.
        nativeAdView.setNativeAd(nativeAd);

        TextView btnClose = nativeAdView.findViewById(R.id.ad_btn_close);
        // Close only reports to Unity; the window stays until RemoveMrec or RemoveAndDisableMrec
        // is called.
        if (btnClose != null) btnClose.setOnClickListener(v -> closeNative(adUnit));
    }

    private Context getUnityScaledContext(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();

        // Cached context hợp lệ + cùng orientation -> dùng luôn
        WeakReference<Context> ref = _scaledContextRef;
        Context scaled = (ref != null) ? ref.get() : null;
        if (scaled == null
                || scaled.getResources().getConfiguration().orientation != config.orientation) {
            // A separate configuration context is created so the rescaled metrics apply to the ad
            // layout inflated from it.
            scaled = activity.createConfigurationContext(config);
            _scaledContextRef = new WeakReference<>(scaled);
        }

        // The metrics are applied again on every call, including when the cached context is
        // reused.
        applyUnityScaledMetrics(activity, scaled);
        return scaled;
    }

    private void applyUnityScaledMetrics(Activity activity, Context scaled) {
        DisplayMetrics realDm = activity.getResources().getDisplayMetrics();
        int orientation = activity.getResources().getConfiguration().orientation;

        float designW, designH;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            designW = 1080f; designH = 1920f;
        } else {
            designW = 1920f; designH = 1080f;
        }

        // The smaller ratio keeps the whole design inside the screen: a 2400 by 1080 landscape
        // screen gives min(1.25, 1.0) = 1.0.
        float scale = Math.min(realDm.widthPixels / designW, realDm.heightPixels / designH);

        DisplayMetrics scaledDm = new DisplayMetrics();
        scaledDm.setTo(realDm);
        scaledDm.density      = scale;
        scaledDm.scaledDensity = scale;
        // densityDpi follows the same scale against the 160 dpi baseline, so a scale of 1.333
        // becomes 213.
        scaledDm.densityDpi   = (int) (scale * DisplayMetrics.DENSITY_DEFAULT);

        // Written into the context's live metrics so views inflated from it measure dp and sp with
        // the design scale.
        scaled.getResources().getDisplayMetrics().setTo(scaledDm);
    }

    // ─── Callbacks & helpers ───────────────────────────────────────────────

    public void adLoaded(String adUnit) {
        // Each callback sends one string to the named Unity method and does nothing when the Unity
        // player class is absent.
        if (isUnity()) UnityPlayer.UnitySendMessage(unityGameObject, "OnAndroidNativeAdLoaded", adUnit);
    }
    public void adFailedToLoad(JSONObject error) {
        // A null payload is sent as an empty string.
        if (isUnity()) UnityPlayer.UnitySendMessage(unityGameObject, "OnAndroidFailedToLoad", error != null ? error.toString() : "");
    }
    private void impressAds(JSONObject adValue) {
        if (isUnity()) UnityPlayer.UnitySendMessage(unityGameObject, "OnImpressAds", adValue != null ? adValue.toString() : "");
    }
    public void adClicked(String adUnit) {
        if (isUnity()) UnityPlayer.UnitySendMessage(unityGameObject, "OnAndroidNativeAdClicked", adUnit);
    }
    private void closeNative(String adUnit) {
        if (isUnity()) UnityPlayer.UnitySendMessage(unityGameObject, "OnAndroidNativeAdClickClosed", adUnit);
    }

    boolean isUnity() {
        try {
            // The class lookup runs on every send; it succeeds only when the Unity player class
            // can be loaded.
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
