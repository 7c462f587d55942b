/*
 * Handles clicks on an MBridgeVideoView control: tags the view's campaign with the click source,
 * then routes the click by reward template type.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.BaseClickListener;

final class PlayClickListener extends BaseClickListener {
    final MBridgeVideoView videoView;

    PlayClickListener(MBridgeVideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    protected final void onViewClick(View view) {
        // A text view reports click source 1, any other view source 2
        if (view instanceof TextView) {
            videoView.campaign.setTriggerClickSource(1);
        } else {
            videoView.campaign.setTriggerClickSource(2);
        }
        // A null template mode is treated like any type other than 902 and sends
        // "video_play_click" through access$66200; only type 902 calls access$66100.
        if (videoView.campaign.getRewardTemplateMode() == null || videoView.campaign.getRewardTemplateMode().getTemplateType() != 902) {
            MBridgeVideoView.access$66200(videoView, "video_play_click");
        } else {
            MBridgeVideoView.access$66100(videoView);
        }
    }
}
