/*
 * Clicks MBridgeVideoView and its TextView child for three campaigns, then checks from the lines
 * each route logs which route took each click and with which source.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayClickListenerTest {
    @Test
    public void clickTagsSourceAndRoutesByTemplateType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // null builds a campaign that has no reward template mode.
        for (Integer templateType : new Integer[]{902, 901, null}) {
            MBridgeVideoView video = new MBridgeVideoView(activity, new MBridgeVideoView.Campaign(templateType));
            video.performClick();
            video.getChildAt(0).performClick();
        }
        List<String> routes = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MBridgeVideoView")) routes.add(log.msg);
        // Expected per campaign: 902 goes to access$66100 for both clicks, while 901 and null go
        // to access$66200 with video_play_click; the view itself logs source 2 and its text child
        // logs source 1.
        assertEquals(Arrays.asList(
                "access$66100 source=2", "access$66100 source=1",
                "access$66200 video_play_click source=2", "access$66200 video_play_click source=1",
                "access$66200 video_play_click source=2", "access$66200 video_play_click source=1"), routes);
    }
}
