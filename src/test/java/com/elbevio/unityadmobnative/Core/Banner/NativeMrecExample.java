/*
 * The start: does the Unity host's part, and the MBridge SDK host's. Builds an Activity, hands it
 * to NativeAdsManager, serves two ads, calls NativeMrec as the game would, taps the ad and its
 * close view, then shows and taps two MBridge video views, printing what Unity was sent and what
 * the panel shows. Run: mvn -q test -Dtest=NativeMrecExample
 */
package com.elbevio.unityadmobnative.Core.Banner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elbevio.mylibrary.R;
import com.elbevio.unityadmobnative.Core.NativeAdsManager;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.mbridge.msdk.video.module.MBridgeVideoView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs as a Robolectric test so that Android classes work; it asserts nothing and only prints each
 * step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class NativeMrecExample {
    private Activity activity;
    /**
     * Counts the log lines printed so far; step() prints from this point on, so each step shows
     * only its own messages.
     */
    private int logsShown;

    @Test
    public void run() {
        // Taken to the resumed state, then stored in NativeAdsManager, which holds the activity
        // the ad classes read.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdsManager.getInstance().setActivity(activity);

        String unit = "example-mrec-unit";
        // Queues two ads for the unit, taken in order: a full ad with an icon and one image, then
        // an ad with no images and no body, advertiser or icon, which MetaAdFormat.isNativeBanner
        // treats as a native banner.
        AdLoader.serve(unit, new NativeAd("Canyon Sprint", "Ten new tracks this week", "Play now",
                "Sprint Studio", new NativeAd.Image(new ColorDrawable(Color.RED)),
                Collections.singletonList(new NativeAd.Image(new ColorDrawable(Color.BLUE))),
                new AdValue(1250, "USD")));
        AdLoader.serve(unit, new NativeAd("Tyre Shop", null, "Open", null, null,
                Collections.emptyList(), new AdValue(800, "EUR")));

        NativeMrec mrec = new NativeMrec();
        // This load takes Canyon Sprint; on the 720x1280 px screen the panel is expected at
        // 600x500 px with gravity 0x51, which is BOTTOM 0x50 with CENTER_HORIZONTAL 0x01, and
        // offset (0, 200).
        step("LoadMrec(unit, POSITION_BOTTOM)", () -> mrec.LoadMrec(unit, NativeMrec.POSITION_BOTTOM));
        // The headline is a registered asset view, so the tap goes through NativeAd's click to the
        // loader's listener and reaches Unity as a click message.
        step("tap the headline", () -> panel().findViewById(R.id.ad_headline).performClick());
        step("RemoveMrec()", mrec::RemoveMrec);
        // Takes Tyre Shop without showing it; ShowMrec then puts it up on the right, with the
        // large icon in place of the media.
        step("LoadMrec(unit, POSITION_RIGHT, false)", () -> mrec.LoadMrec(unit, NativeMrec.POSITION_RIGHT, false));
        step("ShowMrec()", mrec::ShowMrec);
        step("tap the close view", () -> panel().findViewById(R.id.ad_btn_close).performClick());
        step("RemoveAndDisableMrec()", mrec::RemoveAndDisableMrec);
        // Both queued ads have been used, so any request for the unit now finds an empty queue and
        // fails.
        step("LoadMrec(unit), nothing left to serve", () -> mrec.LoadMrec(unit));

        // The campaign's template type picks the click route, and the view itself and its TextView
        // child log different click sources.
        for (Integer templateType : new Integer[]{902, 1}) {
            MBridgeVideoView video = new MBridgeVideoView(activity, new MBridgeVideoView.Campaign(templateType));
            activity.setContentView(video);
            step("tap the video view of a " + templateType + " campaign", video::performClick);
            step("tap its text view", () -> video.getChildAt(0).performClick());
        }
    }

    /**
     * Runs one action, then idles the main looper so that posted loads and impressions finish. It
     * then prints the Unity and MBridgeVideoView lines logged since the last step and describes
     * the panel window, if one is up.
     */
    private void step(String what, Runnable action) {
        System.out.println("> " + what);
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem log = logs.get(logsShown);
            if (log.tag.equals("Unity") || log.tag.equals("MBridgeVideoView")) System.out.println("  " + log.msg);
        }
        NativeAdView panel = panel();
        if (panel == null) {
            System.out.println("  panel: none");
            return;
        }
        // The panel is added as a window, so its layout params are WindowManager params, with
        // gravity and x, y offsets in px.
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) panel.getLayoutParams();
        System.out.printf("  panel: %dx%d px, gravity 0x%x, offset (%d, %d); headline '%s', call to action '%s',"
                        + " body '%s' %s, advertiser '%s' %s, media %s, large icon %s%n",
                p.width, p.height, p.gravity, p.x, p.y, text(panel, R.id.ad_headline),
                text(panel, R.id.ad_call_to_action), text(panel, R.id.ad_body), shown(panel, R.id.ad_body),
                text(panel, R.id.ad_advertiser), shown(panel, R.id.ad_advertiser),
                shown(panel, R.id.ad_media_view), shown(panel, R.id.ad_icon_large));
    }

    /**
     * Scans the window manager's views for the ad panel and returns null when none is attached.
     */
    private NativeAdView panel() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View v : wm.getViews()) if (v instanceof NativeAdView) return (NativeAdView) v;
        return null;
    }

    private static CharSequence text(View panel, int id) { return ((TextView) panel.findViewById(id)).getText(); }

    private static String shown(View panel, int id) {
        return panel.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
