/*
 * Checks NativeMrec against the ads that AdLoader.serve queues per unit, on a 360x640 dp xhdpi
 * screen, which is 720x1280 px. Each test serves ads, calls the methods Unity would call, then
 * runs the main looper, because AdLoader.loadAd delivers ads and NativeAdView.setNativeAd posts
 * impressions as looper tasks. The panel is looked up among the window manager's views. What
 * reached Unity is read back from the log lines that UnityPlayer.UnitySendMessage writes under the
 * Unity tag. NativeAdsManager must hold the activity before any load, which setUp arranges.
 */
package com.elbevio.unityadmobnative.Core.Banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevio.mylibrary.R;
import com.elbevio.unityadmobnative.Core.NativeAdsManager;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class NativeMrecTest {
    private Activity activity;
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * NativeMrec; the activity holder is a static singleton, so setUp stores the new activity in
     * it each time.
     */
    private final NativeMrec mrec = new NativeMrec();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window manager
        // the panel can be added to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdsManager.getInstance().setActivity(activity);
    }

    /**
     * Builds an ad with no icon and a value of 1500 micros in USD; withMedia false leaves the
     * image list empty, which MetaAdFormat.isNativeBanner treats as a native banner.
     */
    private static NativeAd ad(String headline, String body, String advertiser, boolean withMedia) {
        List<NativeAd.Image> images = withMedia
                ? Collections.singletonList(new NativeAd.Image(new ColorDrawable(Color.BLUE)))
                : Collections.emptyList();
        return new NativeAd(headline, body, "Play", advertiser, null, images, new AdValue(1500, "USD"));
    }

    /**
     * Runs the tasks queued on the main looper, so the ad delivery posted by AdLoader.loadAd and
     * the impression posted by NativeAdView.setNativeAd happen before any assertion.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Returns the first NativeAdView among the windows held by Robolectric's window manager, or
     * null when none is attached; tests that load more than once remove the panel first, so this
     * finds the current one.
     */
    private NativeAdView panel() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View v : wm.getViews()) if (v instanceof NativeAdView) return (NativeAdView) v;
        return null;
    }

    private static String text(View panel, int id) { return ((TextView) panel.findViewById(id)).getText().toString(); }

    private static int visibility(View panel, int id) { return panel.findViewById(id).getVisibility(); }

    /**
     * Collects, in order, each message logged under the Unity tag, formatted as
     * object.method(message).
     */
    private static List<String> unity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) sent.add(log.msg);
        return sent;
    }

    @Test
    public void loadShowsAdInScaledPanelAtLeft() {
        // This ad's value is null, and the last assertion expects only the loaded message, with no
        // impression message.
        AdLoader.serve("j1", new NativeAd("Canyon Sprint", "New tracks", "Play", "Studio",
                new NativeAd.Image(new ColorDrawable(Color.RED)),
                Collections.singletonList(new NativeAd.Image(new ColorDrawable(Color.BLUE))), null));
        mrec.LoadMrec("j1");
        idle();

        NativeAdView panel = panel();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) panel.getLayoutParams();
        // On the 720x1280 px screen the default placement is expected to be 600x500 px, vertically
        // centred at the start edge.
        assertEquals(600, p.width);
        assertEquals(500, p.height);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.START, p.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, p.type);
        assertEquals("Canyon Sprint", text(panel, R.id.ad_headline));
        assertEquals("Play", text(panel, R.id.ad_call_to_action));
        assertEquals("New tracks", text(panel, R.id.ad_body));
        assertEquals("Studio", text(panel, R.id.ad_advertiser));
        // The ad has one image, so the media view shows and the large icon stays gone.
        assertEquals(View.VISIBLE, visibility(panel, R.id.ad_media_view));
        assertEquals(View.GONE, visibility(panel, R.id.ad_icon_large));
        assertEquals(Collections.singletonList("AdsController.OnAndroidNativeAdLoaded(j1)"), unity());
    }

    @Test
    public void positionsSetGravityAndBottomMovesUpByMargin() {
        // Each row holds a position, its expected gravity and its expected y offset in px; only
        // POSITION_BOTTOM sets an offset, 200 px up from the bottom edge.
        int[][] cases = {
                {NativeMrec.POSITION_RIGHT, Gravity.CENTER_VERTICAL | Gravity.END, 0},
                {NativeMrec.POSITION_BOTTOM, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 200},
                {NativeMrec.POSITION_CENTER, Gravity.CENTER, 0},
        };
        for (int[] c : cases) {
            // Each load takes one ad off the unit's queue, so every round serves a fresh one.
            AdLoader.serve("pos", ad("Ad", "Body", "Studio", true));
            mrec.LoadMrec("pos", c[0]);
            idle();
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) panel().getLayoutParams();
            assertEquals(c[1], p.gravity);
            assertEquals(0, p.x);
            assertEquals(c[2], p.y);
            // Removing the panel keeps panel() from finding the previous round's window in the
            // next round.
            mrec.RemoveMrec();
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void landscapeScalesFromLandscapeDesignScreen() {
        AdLoader.serve("land", ad("Ad", "Body", "Studio", true));
        mrec.LoadMrec("land");
        idle();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) panel().getLayoutParams();
        assertEquals(900, p.width);
        assertEquals(750, p.height);
    }

    @Test
    public void nativeBannerShowsLargeIconAndMissingTextIsInvisible() {
        // No images and a null body, advertiser and icon.
        AdLoader.serve("banner", ad("Tyres", null, null, false));
        mrec.LoadMrec("banner");
        idle();

        NativeAdView panel = panel();
        assertEquals(View.GONE, visibility(panel, R.id.ad_media_view));
        assertEquals(View.VISIBLE, visibility(panel, R.id.ad_icon_large));
        // Missing text is expected to leave its view INVISIBLE rather than GONE, so the view still
        // takes its space in the layout.
        assertEquals(View.INVISIBLE, visibility(panel, R.id.ad_body));
        assertEquals(View.INVISIBLE, visibility(panel, R.id.ad_advertiser));
        // The ad has no icon, so both icon slots are expected to fall back to the ic_ad drawable.
        for (int id : new int[]{R.id.ad_icon, R.id.ad_icon_large}) {
            ImageView icon = panel.findViewById(id);
            assertEquals(R.drawable.ic_ad, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void preloadedAdShowsLaterAndIsReused() {
        // Showing with nothing loaded is expected to put up no panel.
        mrec.ShowMrec();
        idle();
        assertNull(panel());

        AdLoader.serve("pre", ad("First", "Body", "Studio", true));
        AdLoader.serve("pre", ad("Second", "Body", "Studio", true));
        // With autoShow false the ad loads but stays off screen.
        mrec.LoadMrec("pre", NativeMrec.POSITION_LEFT, false);
        idle();
        assertNull(panel());
        // The single loaded message checked below shows that this second call requests nothing
        // more, yet the CENTER gravity shows that it still replaces LEFT as the position.
        mrec.LoadMrec("pre", NativeMrec.POSITION_CENTER, false);
        idle();
        assertNull(panel());

        mrec.ShowMrec();
        idle();
        assertEquals("First", text(panel(), R.id.ad_headline));
        assertEquals(Gravity.CENTER, ((WindowManager.LayoutParams) panel().getLayoutParams()).gravity);
        assertEquals(1, Collections.frequency(unity(), "AdsController.OnAndroidNativeAdLoaded(pre)"));
    }

    @Test
    public void loadWithoutAutoShowRefreshesAdOnScreen() {
        // First has no advertiser, so its advertiser view starts out invisible.
        AdLoader.serve("live", ad("First", "Body", null, true));
        AdLoader.serve("live", ad("Second", "Body", "Studio", true));
        mrec.LoadMrec("live");
        idle();
        // Loading with autoShow false while a panel is up is expected to put the new ad into that
        // panel: the headline and the now visible advertiser both come from Second.
        mrec.LoadMrec("live", NativeMrec.POSITION_LEFT, false);
        idle();
        assertEquals("Second", text(panel(), R.id.ad_headline));
        assertEquals(View.VISIBLE, visibility(panel(), R.id.ad_advertiser));
        // The click reaches Unity only if the refreshed panel's views are wired to the second ad's
        // listener.
        panel().findViewById(R.id.ad_call_to_action).performClick();
        assertTrue(unity().contains("AdsController.OnAndroidNativeAdClicked(live)"));
    }

    @Test
    public void removeDestroysShownAdButKeepsUnshownOne() {
        AdLoader.serve("rm", ad("First", "Body", "Studio", true));
        AdLoader.serve("rm", ad("Second", "Body", "Studio", true));
        mrec.LoadMrec("rm");
        idle();
        // Removing a shown panel takes it off the window manager.
        mrec.RemoveMrec();
        idle();
        assertNull(panel());
        // Second loads without showing; the RemoveMrec that follows is expected to keep it, so
        // ShowMrec can still put it up.
        mrec.LoadMrec("rm", NativeMrec.POSITION_LEFT, false);
        idle();
        mrec.RemoveMrec();
        mrec.ShowMrec();
        idle();
        assertEquals("Second", text(panel(), R.id.ad_headline));
    }

    @Test
    public void removeAndDisableStopsLoadInFlightAndNextLoadUsesNewUnit() {
        AdLoader.serve("old", ad("Old", "Body", "Studio", true));
        AdLoader.serve("new", ad("New", "Body", "Studio", true));
        // There is no idle between the load and the disable, so the delivery is still posted when
        // RemoveAndDisableMrec runs; idling then delivers Old, which must not appear.
        mrec.LoadMrec("old");
        mrec.RemoveAndDisableMrec();
        idle();
        assertNull(panel());

        // This load shows Old, the ad that arrived after disabling, rather than requesting the new
        // unit.
        mrec.LoadMrec("new");
        idle();
        assertEquals("Old", text(panel(), R.id.ad_headline));
        // After a second disable nothing is held, so this load requests the new unit.
        mrec.RemoveAndDisableMrec();
        mrec.LoadMrec("new");
        idle();
        assertEquals("New", text(panel(), R.id.ad_headline));
        assertTrue(unity().contains("AdsController.OnAndroidNativeAdLoaded(new)"));
    }

    @Test
    public void loadFailureIsReportedAndNextLoadRequestsAgain() {
        // Nothing was served for this unit, so AdLoader.loadAd reports No ad to show for fail, and
        // it reaches Unity as JSON holding the unit and that message.
        mrec.LoadMrec("fail");
        idle();
        assertEquals(Collections.singletonList(
                "AdsController.OnAndroidFailedToLoad({\"adUnit\":\"fail\",\"message\":\"No ad to show for fail\"})"), unity());

        // A failed load must leave nothing that blocks the next request.
        AdLoader.serve("fail", ad("Ad", "Body", "Studio", true));
        mrec.LoadMrec("fail");
        idle();
        assertNotNull(panel());
    }

    @Test
    public void impressionClickAndCloseReachUnity() {
        // The expected Unity order is: loaded on delivery, then the impression when the posted
        // impress task runs during idle(), then the click from the call-to-action and ClickClosed
        // from the close view. The impression passes the 1500 micros through unchanged as adValue.
        AdLoader.serve("ev", ad("Ad", "Body", "Studio", true));
        mrec.LoadMrec("ev");
        idle();
        panel().findViewById(R.id.ad_call_to_action).performClick();
        panel().findViewById(R.id.ad_btn_close).performClick();
        assertEquals(Arrays.asList(
                "AdsController.OnAndroidNativeAdLoaded(ev)",
                "AdsController.OnImpressAds({\"adUnit\":\"ev\",\"adValue\":1500,\"currencyCode\":\"USD\"})",
                "AdsController.OnAndroidNativeAdClicked(ev)",
                "AdsController.OnAndroidNativeAdClickClosed(ev)"), unity());
    }
}
