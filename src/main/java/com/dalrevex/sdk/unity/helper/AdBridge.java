/*
 * Connects the ad platform to the Unity game. initAd registers one listener on EasyAdPlaform that
 * sends show, click, close and reward events to Unity as JSON through UnityActivity.sendCallback.
 * The show, hide and ready methods called from the game pass their requests to the platform, and
 * most of them post the platform call to the UI thread of the current UnityActivity. Two fields
 * link requests to later callbacks: bannerHide records whether the game wants a banner, and
 * isReward holds an earned reward until the video closes. UnityActivity.onCreate calls initAd only
 * after it stores the activity that getCurrConext returns.
 */
package com.dalrevex.sdk.unity.helper;

import android.widget.Toast;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.base.BaseAdListener;
import com.ey.sdk.base.model.AdType;
import com.ey.sdk.base.pub.EasyAdPlaform;

import org.json.JSONObject;

/**
 * Single shared instance, created on the first getInstance call and kept for the life of the
 * process.
 */
public class AdBridge {
    private static final String TAG = "AdBridge";
    private static AdBridge instance;
    /**
     * Starts as true, so a banner that finishes loading before any showBannerAd call is not shown.
     * showBannerAd clears it and hideBannerAd sets it again.
     */
    private boolean bannerHide = true;
    /**
     * Set by onAdReward and reset by onAdClose for the video slot, so each close sends at most one
     * onAdReward to Unity.
     */
    private boolean isReward = false;

    public static AdBridge getInstance(){
        if(instance==null){
            instance = new AdBridge();
        }

        return instance;
    }
    public void initAd(){
        // onAdReady and onAdReward only read or change local state. Unity gets messages from
        // onAdShow, onAdClick and onAdClose.
        EasyAdPlaform.getInstance().setListener(new BaseAdListener() {
            @Override
            public void onAdShow(String adSlot) {
                Log.d(TAG, adSlot + " ============================ onAdShow");
                sendCallbackToUnity("onAdShow", adSlot);
            }

            @Override
            public void onAdReady(String adSlot) {
                Log.d(TAG, adSlot + " ============================ onAdReady");
                // Uses a substring match, so any slot whose name contains the banner type string
                // counts as a banner. The banner is shown with an empty slot, just as showBannerAd
                // does.
                if (adSlot.contains(AdType.Banner.getAdType())){
                    if (!bannerHide){
                        EasyAdPlaform.getInstance().show(AdType.Banner,"");
                    }
                }
            }


            @Override
            public void onAdClick(String adSlot) {
                Log.d(TAG, adSlot + " ============================ onAdClick");
                sendCallbackToUnity("onAdClick", adSlot);
            }

            @Override
            public void onAdClose(String adSlot) {
                Log.d(TAG, adSlot + " ============================ onAdClose");
                // Uses an exact match on the video type. A reward seen on any other slot leaves
                // isReward true until a video close. The reward is sent before the close, so Unity
                // sees onAdReward and then onAdClose.
                if (isReward && adSlot.equals(AdType.Video.getAdType())){
                    isReward = false;
                    sendCallbackToUnity("onAdReward", adSlot);
                }
                sendCallbackToUnity("onAdClose", adSlot);
            }

            @Override
            public void onAdReward(String adSlot) {
                Log.d(TAG, adSlot + " ============================ onAdReward");
                // Sends nothing by itself. The reward reaches Unity only when the video closes.
                isReward = true;
            }
        });
    }

    public void showBannerAd() {
        // The flag is set before the UI-thread post, so a banner that becomes ready while the show
        // is pending is also shown by onAdReady.
        bannerHide = false;
        showAd(AdType.Banner, "");
    }

    public void showInterstitialAd(String adSlot) {
        showAd(AdType.Inters, adSlot);
    }

    public void showRewardAd(String adSlot) {
        showAd(AdType.Video, adSlot);
    }

    public void showNativeAd(String adSlot) {
        showAd(AdType.Native, adSlot);
    }

    public void showTemplateAd(String adSlot){
        showAd(AdType.Template, adSlot);
    }

    public void showAd(final AdType adType, final String adSlot) {
        Log.d(TAG, adType + " ============================ onAdShow");
        // getCurrConext throws a RuntimeException if no activity has been created yet, so calls
        // made before onCreate fail here.
        UnityActivity.getCurrConext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyAdPlaform.getInstance().show(adType, adSlot);
            }
        });

    }

    public void hideBannerAd(){
        Log.d(TAG, "================================= ============================ hideBannerAd");
        // The flag is set before the UI-thread post, as in showBannerAd, so the later of a hide
        // and a show decides it. A banner that becomes ready after this point stays hidden.
        bannerHide = true;
        UnityActivity.getCurrConext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyAdPlaform.getInstance().hide(AdType.Banner);
            }
        });
    }

    public void hideNativeAd() {
        UnityActivity.getCurrConext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyAdPlaform.getInstance().hide(AdType.Native);
            }
        });
    }

    public void hideTemplateAd(){
        UnityActivity.getCurrConext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyAdPlaform.getInstance().hide(AdType.Template);
            }
        });
    }

    /**
     * Reports whether a video ad is ready to show. It does not report the reward state held in
     * isReward.
     */
    public boolean isRewardFlag(){
        Log.d(TAG, "isRewardFlag ============================ ");
        return EasyAdPlaform.getInstance().isReady(AdType.Video);
    }

    public boolean isIntersFlag(){
        Log.d(TAG, "isIntersFlag ============================ ");
        return EasyAdPlaform.getInstance().isReady(AdType.Inters);
    }

    public boolean isNativeFlag(){
        Log.d(TAG, "isNativeFlag ============================ ");
        return EasyAdPlaform.getInstance().isReady(AdType.Native);
    }

    public boolean isTemplateFlag(){
        Log.d(TAG, "isTemplateFlag ============================ ");
        return EasyAdPlaform.getInstance().isReady(AdType.Template);
    }

    public void showPatchAd(final String ptInfo){
        Log.d(TAG, " ============================ showPatchAd");
        UnityActivity.getCurrConext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The patch info string goes to the platform in the slot argument.
                EasyAdPlaform.getInstance().show(AdType.Patch,ptInfo);
            }
        });
    }

    public boolean getPatchFlag(){
        Log.d(TAG, "getPatchFlag ============================ ");
        return EasyAdPlaform.getInstance().isReady(AdType.Patch);
    }

    public void hidePatchAd(){
        Log.d(TAG, " ============================ hidePatchAd");
        UnityActivity.getCurrConext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyAdPlaform.getInstance().hide(AdType.Patch);
            }
        });
    }

    /**
     * The slot travels under the key "adType". For example, closing slot "v1" sends
     * {"eventType":"onAdClose","adType":"v1"} to the Unity method OnAdResult. If building the JSON
     * fails, the stack trace is printed and the event is dropped.
     */
    private void sendCallbackToUnity(String eventType, String adSlot) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventType", eventType);
            jsonObject.put("adType", adSlot);
            UnityActivity.sendCallback("OnAdResult", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMsg(final String msg){
        UnityActivity.getCurrConext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows a long-duration toast. It is posted to the UI thread because this may be
                // called from another thread.
                Toast.makeText(UnityActivity.getCurrConext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
