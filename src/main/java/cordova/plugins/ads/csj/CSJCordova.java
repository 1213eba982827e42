/*
 * Exposes the ad SDK to JavaScript as a bottom banner and a rewarded video. initTTad initializes
 * the SDK once and creates mTTAdNative, and each ad path calls it first. showBanner lays out a
 * container, loadExpressAd fills it once the ad renders, and bannerNeedShow keeps a late render
 * from showing after hideBanner. PlayAD loads a rewarded video, shows it on the UI thread and
 * reports on close whether it was finished, skipped or failed.
 */
package cordova.plugins.ads.csj;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSJCordova extends CordovaPlugin {
    private static final String TAG = "CSJCordova";

    /**
     * Codes sent to JavaScript as the error value of PlayAD.
     */
    static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
    static final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
    static final int AD_ERROR_CODE_ERROR = -3;
    static final int AD_ERROR_CODE_USER_CANCELED = -4;

    /**
     * Null until initTTad runs, which makes that method a one-time initializer.
     */
    TTAdNative mTTAdNative = null;

    /**
     * Holds the banner; each showBanner replaces it with a new container.
     */
    FrameLayout mExpressContainer = null;
    private TTNativeExpressAd mTTAd;
    /**
     * Time the current banner started rendering, used only in the render timing logs.
     */
    private long startTime = 0;
    private String mAdUnitId;
    /**
     * Read when rendering finishes; a banner hidden before then is dropped there instead of shown.
     */
    boolean bannerNeedShow = false;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        initTTad();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        // showBanner and hideBanner never answer the callback; only playAD reports a result.
        if (action.equals("playAD")) {
            PlayAD(args, callbackContext);
            return true;
        } else if (action.equals("showBanner")) {
            showBanner(args);
            return true;
        } else if (action.equals("hideBanner")) {
            hideBanner();
            return true;
        }

        // Unknown actions return false and leave the error to Cordova.
        return false;
    }

    @Override
    public void onReset() {
        hideBanner();
    }

    /**
     * Sizes and places the banner in dp. For a 1080×1920 px screen at density 3, scWidth is 360.5
     * and scHeight 640.5; with the default 300×75 the ad height is 360.5/300×75 = 90.125, and the
     * top margin is (640.5−90.125)×3+0.5 = 1651 px, leaving about 270 px at the bottom.
     */
    private void showBanner(final JSONArray args) {
        bannerNeedShow = true;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DisplayMetrics dm = new DisplayMetrics();
                    cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    float density = dm.density;
                    float scWidth = dm.widthPixels / density + 0.5f;
                    float scHeight = dm.heightPixels / density + 0.5f;

                    // args[0] must be an object with adUnitId; width and height only give the
                    // banner's aspect ratio and default to 300 and 75.
                    JSONObject adOptions = args.getJSONObject(0);
                    String adUnitId = adOptions.getString("adUnitId");
                    int expectAdWidth = adOptions.optInt("width", 300);
                    int expectAdHeight = adOptions.optInt("height", 75);
                    float expressAdHeight = scWidth / expectAdWidth * expectAdHeight;
                    // A banner shown again replaces the previous container, so hideBanner removes all.
                    if (mExpressContainer != null && mExpressContainer.getParent() != null) {
                        ((ViewGroup) mExpressContainer.getParent()).removeView(mExpressContainer);
                    }
                    mExpressContainer = new FrameLayout(cordova.getActivity());
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.topMargin = (int) ((scHeight - expressAdHeight) * density + 0.5f);
                    params.leftMargin = 0;
                    // The container fills the screen below its top margin, so the banner sits at
                    // the bottom edge.
                    cordova.getActivity().addContentView(mExpressContainer, params);

                    mAdUnitId = adUnitId;
                    // Loading is asynchronous; the container stays empty until the ad renders.
                    loadExpressAd(adUnitId, scWidth, expressAdHeight);

                } catch (Exception e) {
                    // Failures here are only printed; no result reaches JavaScript.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The flag is cleared at once, before the UI work runs, so a render that finishes in between
     * is not shown. Removal runs in try because the container may be null or already detached.
     */
    private void hideBanner() {
        bannerNeedShow = false;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((ViewGroup) mExpressContainer.getParent()).removeView(mExpressContainer);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Requests one banner at the given size in dp and renders it into the container.
     */
    private void loadExpressAd(String codeId, float expressViewWidth, float expressViewHeight) {

        initTTad();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .build();

        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load removes the container that showBanner already placed.
                hideBanner();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty result leaves the container empty and keeps the previous ad.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // The previous ad is released before its place is taken.
                if (mTTAd != null) {
                    mTTAd.destroy();
                }
                // Only the first ad is used; render reports through onRenderSuccess or
                // onRenderFail set in bindAdListener.
                mTTAd = ads.get(0);
                bindAdListener(mTTAd);
                startTime = System.currentTimeMillis();
                mTTAd.render();
            }
        });
    }

    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {

            }

            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis() - startTime));
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - startTime));
                //返回view的宽高 单位 dp
                if (!bannerNeedShow) {
                    return;
                }
                // Clears the previous ad view so the container never holds two.
                mExpressContainer.removeAllViews();
                mExpressContainer.addView(view);
            }
        });
        //如果是下载类型的广告，可以注册下载监听器
        if (ad.getInteractionType() != 4) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }
        });
    }


    /**
     * Runs once while mTTAdNative is null; a later call does nothing. The app id comes from the
     * config preference csj_ads_app_id, and the app name from the label resource, or from the
     * literal label when labelRes is 0.
     */
    private void initTTad() {
        if (mTTAdNative == null) {
            final String adAppId = this.webView.getPreferences().getString("csj_ads_app_id", "");

            final Context applicationContext = cordova.getContext().getApplicationContext();
            ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            String appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
                    : applicationContext.getString(stringId);
            TTAdSdk.init(applicationContext,
                    new TTAdConfig.Builder()
                            .appId(adAppId)
                            .useTextureView(false)
                            .appName(appName)
                            .titleBarTheme(-1)
                            .allowShowNotify(false)
                            .allowShowPageWhenScreenLock(false)
                            .debug(false)
                            .directDownloadNetworkType(4, 5)
                            .supportMultiProcess(false)//是否支持多进程，true支持
                            .build());

            TTAdManager adManager = TTAdSdk.getAdManager();
            // Built on the application context, so the object does not hold on to the activity.
            mTTAdNative = adManager.createAdNative(applicationContext);
        }
    }

    /**
     * args[0] is the slot id. The callback gets one result when the ad closes, or an error if
     * loading fails.
     */
    private void PlayAD(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        initTTad();

        String slotId = args.getString(0);
        int videoOrientation;
        int orientation = cordova.getActivity().getResources().getConfiguration().orientation;
        // 1 = vertical, 2 = horizontal
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The ad's orientation follows the activity's current one; any non-portrait value
            // counts as landscape.
            videoOrientation = 1;
        } else {
            videoOrientation = 2;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slotId)
                .setSupportDeepLink(true)
                .setRewardName("金币") //奖励的名称
                .setRewardAmount(3)  //奖励的数量
                .setExpressViewAcceptedSize(1080, 1920)
                .setUserID("user123")//用户id,必传参数
                .setMediaExtra("media_extra") //附加参数，可选
                .setOrientation(videoOrientation)//必填参数，期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
                .build();

        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                // Load failures send a multipart error: AD_ERROR_CODE_ERROR, then the SDK's code
                // and message as "code,message", e.g. code 5 with message "x" gives "5,x".
                PluginResult errCode = new PluginResult(PluginResult.Status.ERROR, AD_ERROR_CODE_ERROR);
                PluginResult errMsg = new PluginResult(PluginResult.Status.ERROR, code + "," + message);
                PluginResult overall = new PluginResult(PluginResult.Status.ERROR, Arrays.asList(errCode, errMsg));
                callbackContext.sendPluginResult(overall);
            }

            @Override
            public void onRewardVideoAdLoad(final TTRewardVideoAd ttRewardVideoAd) {
                ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    // These flags belong to this listener, so each loaded ad starts with both
                    // false.
                    boolean bVideoCompleted = false;
                    boolean bUserSkipped = false;

                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "onAdClose");
                        // Completion wins over a skip; closing without either is reported as
                        // AD_ERROR_CODE_ERROR.
                        if (bVideoCompleted)
                            callbackContext.success();
                        else if (bUserSkipped)
                            callbackContext.error(AD_ERROR_CODE_USER_CANCELED);
                        else
                            callbackContext.error(AD_ERROR_CODE_ERROR);
                    }

                    @Override
                    public void onVideoComplete() {
                        bVideoCompleted = true;
                    }

                    @Override
                    public void onVideoError() {

                    }

                    @Override
                    public void onRewardVerify(boolean verify, int amount, String name) {

                    }

                    @Override
                    public void onSkippedVideo() {
                        bUserSkipped = true;
                        Log.d(TAG, "onSkippedVideo");
                    }
                });

                // The ad is shown on the UI thread because it opens over the activity.
                cordova.getActivity().runOnUiThread(() -> ttRewardVideoAd.showRewardVideoAd(cordova.getActivity()));
            }

            @Override
            public void onRewardVideoCached() {
            }
        });
    }
}
