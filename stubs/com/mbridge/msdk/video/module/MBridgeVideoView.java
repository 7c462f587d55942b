/*
 * Stand-in for the MBridge ad SDK's video view (served by no registry here): it holds its campaign,
 * registers PlayClickListener on itself and on its TextView child, and each click route writes one
 * log line naming the route, the event and the click source.
 */
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MBridgeVideoView extends FrameLayout {
    final Campaign campaign;

    public MBridgeVideoView(Context context, Campaign campaign) {
        super(context);
        this.campaign = campaign;
        TextView text = new TextView(context);
        addView(text);
        PlayClickListener listener = new PlayClickListener(this);
        setOnClickListener(listener);
        text.setOnClickListener(listener);
    }

    static void access$66100(MBridgeVideoView view) {
        Log.i("MBridgeVideoView", "access$66100 source=" + view.campaign.triggerClickSource);
    }

    static void access$66200(MBridgeVideoView view, String event) {
        Log.i("MBridgeVideoView", "access$66200 " + event + " source=" + view.campaign.triggerClickSource);
    }

    public static class Campaign {
        private final RewardTemplateMode rewardTemplateMode;
        private int triggerClickSource;

        /** templateType is the reward template's type; null means the campaign has no template mode. */
        public Campaign(Integer templateType) {
            rewardTemplateMode = templateType == null ? null : new RewardTemplateMode(templateType);
        }

        public void setTriggerClickSource(int source) { triggerClickSource = source; }

        public RewardTemplateMode getRewardTemplateMode() { return rewardTemplateMode; }
    }

    public static class RewardTemplateMode {
        private final int templateType;

        RewardTemplateMode(int templateType) { this.templateType = templateType; }

        public int getTemplateType() { return templateType; }
    }
}
