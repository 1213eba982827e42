// Stand-in for the ad SDK's banner ad (no registry serves the SDK): renders a plain placeholder, one solid colour
// with the word "AD", at the slot's accepted size in dp.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onRenderFail(View view, String msg, int code);
        void onRenderSuccess(View view, float width, float height);
    }

    private final AdSlot slot;
    private final Context context;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(AdSlot slot, Context context) {
        this.slot = slot;
        this.context = context;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /** 2 is a plain web-page ad; 4 would be a download. */
    public int getInteractionType() {
        return 2;
    }

    /** Releases the ad: a render still pending delivers nothing. */
    public void destroy() {
        listener = null;
    }

    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            float density = context.getResources().getDisplayMetrics().density;
            TextView view = new TextView(context);
            view.setText("AD");
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(0xFF1565C0);
            view.setLayoutParams(new FrameLayout.LayoutParams((int) (slot.width * density), (int) (slot.height * density)));
            if (listener != null) {
                listener.onRenderSuccess(view, slot.width, slot.height);
            }
        });
    }
}
