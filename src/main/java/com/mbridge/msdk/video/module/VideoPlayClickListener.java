/*
 * Handles a click on the video player: it records on the video view's b_3 whether a text view was
 * clicked, then calls one of two video-view helpers depending on the reward template mode.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a_2;

final class VideoPlayClickListener extends a_2 {
    final MBridgeVideoView$12 outer;

    VideoPlayClickListener(MBridgeVideoView$12 outer) {
        super();
        this.outer = outer;
    }

    @Override
    protected final void onNoDoubleClick(View view) {
        // Clicks on text views are reported as source 1, any other view as source 2
        if ((view instanceof TextView)) {
            outer.this$0.b_3.setTriggerClickSource(1);
        } else {
            outer.this$0.b_3.setTriggerClickSource(2);
        }
        // Only template mode 902 takes access$68200; a null mode or any other value reports the
        // click through access$68300 as "video_play_click".
        if ((outer.this$0.b_3.getRewardTemplateMode() != null) && (outer.this$0.b_3.getRewardTemplateMode().f() == 902)) {
            MBridgeVideoView.access$68200(outer.this$0);
        } else {
            MBridgeVideoView.access$68300(outer.this$0, "video_play_click");
        }
    }
}
