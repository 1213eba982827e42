// Stand-in for the ad SDK's rewarded video (no registry serves the SDK): a plain full-screen placeholder with
// "Skip" and "Close" buttons; the video counts as watched after VIDEO_MS unless skipped or closed first.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * No video plays in this stub, unlike the SDK: a placeholder with Skip and Close buttons covers
 * the activity, and completion with a verified reward fires after a fixed VIDEO_MS timer.
 */
public class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean verify, int amount, String name);
        void onSkippedVideo();
    }

    static final long VIDEO_MS = 5000;

    private final AdSlot slot;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(0xFF212121);
        Runnable complete = () -> {
            listener.onVideoComplete();
            listener.onRewardVerify(true, slot.rewardAmount, slot.rewardName);
        };
        Button skip = new Button(activity);
        skip.setText("Skip");
        skip.setOnClickListener(v -> {
            handler.removeCallbacks(complete);
            listener.onSkippedVideo();
        });
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            handler.removeCallbacks(complete);
            ((ViewGroup) screen.getParent()).removeView(screen);
            listener.onAdClose();
        });
        screen.addView(skip);
        screen.addView(close);
        activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdShow();
        handler.postDelayed(complete, VIDEO_MS);
    }
}
