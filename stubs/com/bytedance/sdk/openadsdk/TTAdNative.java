// Stand-in for the ad SDK's loader (no registry serves the SDK): no network; a load fails when the app id or the
// slot's code id is empty, else it hands back one ad. Callbacks come later on the UI thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    public interface NativeExpressAdListener {
        void onError(int code, String message);
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
    }

    private final TTAdConfig config;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(TTAdConfig config, Context context) {
        this.config = config;
        this.context = context;
    }

    private String loadError(AdSlot slot) {
        if (TextUtils.isEmpty(config.appId)) return "app id is empty";
        return TextUtils.isEmpty(slot.codeId) ? "code id is empty" : null;
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        String error = loadError(slot);
        handler.post(() -> {
            if (error != null) listener.onError(40001, error);
            else listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(slot, context)));
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        String error = loadError(slot);
        handler.post(() -> {
            if (error != null) {
                listener.onError(40001, error);
            } else {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
                listener.onRewardVideoCached();
            }
        });
    }
}
