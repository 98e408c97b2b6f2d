/*
 * Hosts the Unity game and connects it to the platform SDK in both directions. onCreate stores the
 * instance in a static field that getCurrConext and AdBridge use, sets up ads and the platform
 * SDK, and registers a listener. That listener turns each platform result into a string sent
 * through sendCallback to the Unity object "(unsdk_callback)". The public methods called from the
 * game pass requests to EasyPlatform, parsing JSON argument strings where needed, and their
 * results come back later through the listener or an IRemoteListener. The lifecycle overrides pass
 * each Android event on to the platform after the superclass handles it; onDestroy is the
 * exception and notifies the platform first.
 */
package com.dalrevex.sdk.unity.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;

import com.android.unitmdf.UnityPlayerNative;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.ToolUtils;
import com.ey.sdk.base.listener.EeayListener;
import com.ey.sdk.base.listener.IRemoteListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.base.pub.EasyPlatform;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import hm.mod.update.up;
import hm.y8.e;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivity extends UnityPlayerActivity {
    /**
     * Name of the Unity GameObject that receives every message. The CALLBACK_ constants below are
     * method names on that object.
     */
    public static final String CALLBACK_GAMEMETHOD_NAME = "(unsdk_callback)";
    public static final String CALLBACK_LOGIN = "OnLoginSuc";
    public static final String CALLBACK_PAY = "OnPaySuc";
    public static final String CALLBACK_PRODUCT = "OnProductResult";
    public static final String CALLBACK_SUB = "OnSubResult";
    public static final String CALLBACK_REMOTE = "OnRemoteResult";
    public static final String CALLBACK_DATA = "OnGameResult";
    public static final String CALLBACK_PAD = "OnPadResult";
    private static final String TAG = "UnityActivity";
    /**
     * Assigned in onCreate and never cleared, so it holds the most recently created activity.
     */
    private static UnityActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        up.process(this);
        e.a(this);
        super.onCreate(savedInstanceState);
        // Assigned before initAd and initSDK, so AdBridge posts and SDK callbacks can reach the
        // activity through getCurrConext.
        context = this;
        AdBridge.getInstance().initAd();
        EasyPlatform.getInstance().initSDK(this, new EeayListener() {
            @Override
            public void onPaySuccess(EasyOrder order) {
                Log.d(TAG, "sdk pay success. cp order id:" + order.getCpOrderID());
                sendPayResult(order);
            }

            @Override
            public void onPayFailed(EasyOrder order) {
                Log.d(TAG, "sdk pay failed. productId:" + order.getProductID());
                sendPayResult(order);
            }

            @Override
            public void onQueryResult(String type, boolean result) {
                Log.d(TAG, "reqSubStatus ==============================" + "type" + type + " flag:" + result);
                // Results of type "sub" go to OnSubResult. Any other type, including null, goes to
                // OnProductResult. The value is sent as "true" or "false".
                if (type != null && type.equals("sub")){
                    sendCallback(CALLBACK_SUB, String.valueOf(result));
                }else{
                    sendCallback(CALLBACK_PRODUCT, String.valueOf(result));
                }

            }

            @Override
            public void onLoginResult(UserInfo userinfo) {
                // 登录成功
                Log.d(TAG, "sdk login success." + userinfo.toString());
                // An empty uid is replaced with the fixed value "test" before the login result is
                // sent.
                if (userinfo != null && TextUtils.isEmpty(userinfo.getUid())) {
                    userinfo.setUid("test");
                }
                sendLoginResult(userinfo);
            }

            @Override
            public void onGameSaveResult(boolean result, String msg) {
                // Type 1 marks a save result and type 2 a data-load result. Both go to
                // OnGameResult and differ only by this number.
                sendGameSaveResult(1, result, msg);
            }

            @Override
            public void onGameDataResult(boolean result, String msg) {
                sendGameSaveResult(2, result, msg);
            }

            @Override
            public void onPadResult(String type, String msg) {
                sendPadResult(type, msg);
            }
        });
        UnityPlayerNative.Init(this);
    }


    /**
     * Throws instead of returning null, so any call that arrives before onCreate fails at once.
     */
    public static UnityActivity getCurrConext() {
        if (context == null) {
            throw new RuntimeException("the unity context is null");
        }
        return context;
    }


    public void sendLoginResult(UserInfo informations) {

        // If a put fails, the partly filled object is still sent. In the other send methods the
        // send sits inside the try block, so a failure there sends nothing.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", informations.getUid());
            jsonObject.put("username", informations.getName());
            jsonObject.put("token", informations.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendCallback(CALLBACK_LOGIN, jsonObject.toString());
    }

    public void sendPayResult(EasyOrder easyOrder) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", easyOrder.getProductID());
            jsonObject.put("cpOrderId", easyOrder.getCpOrderID());
            jsonObject.put("state", easyOrder.isState());
            sendCallback(CALLBACK_PAY, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPadResult(String eventName, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", eventName);
            jsonObject.put("data", value);
            sendCallback(CALLBACK_PAD, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGameSaveResult(int type, boolean state, String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("state", state);
            jsonObject.put("data", data);
            sendCallback(CALLBACK_DATA, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送结果到unity
     *
     * @param gameMethodName 与Android对应方法名
     * @param resultText     返回结果文本
     */
    public static void sendCallback(String gameMethodName, String resultText) {
        // A null result is sent as an empty string, because Unity receives a string argument.
        UnityPlayer.UnitySendMessage(CALLBACK_GAMEMETHOD_NAME, gameMethodName, resultText == null ? "" : resultText);
    }

    public void login() {
        EasyPlatform.getInstance().login();
    }

    public void pay(String orderStr) {
        // parsePayParams catches its own exceptions, so badly formed input still reaches pay as a
        // partly filled order.
        EasyPlatform.getInstance().pay(parsePayParams(orderStr));
    }

    public void reqSubStatus() {
        EasyPlatform.getInstance().querySubStatus();
    }


    public void reqEntitledStatus() {
        EasyPlatform.getInstance().reqEntitledStatus();
    }

    public String getAllSubInfo(){
        return EasyPlatform.getInstance().getAllSubInfo();
    }

    public void reqProductInfo() {
        EasyPlatform.getInstance().queryProducts();
    }

    public String getProductInfo() {
        return EasyPlatform.getInstance().getProductInfo();
    }


    /**
     * Expects {"eventName":..., "data":{...}, "level":n}. If eventName or data is missing, a
     * JSONException is thrown and nothing is tracked. For example, {"eventName":"x","data":{}}
     * calls track(5,"x",{}), and adding "level":3 calls track(3,...). A level that is zero,
     * negative or missing falls back to 5.
     */
    public void track(String params) {
        //json解析
        String eventName = null;
        JSONObject jsonData = null;
        int type = 0;
        try {
            JSONObject jsonObjectText = new JSONObject(params);
            eventName = jsonObjectText.getString("eventName");
            jsonData = jsonObjectText.getJSONObject("data");
            type = jsonObjectText.optInt("level", 0);
            if (jsonData == null) {
                jsonData = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (type > 0) {
            EasyPlatform.getInstance().track(type, eventName, jsonData);
        } else {
            EasyPlatform.getInstance().track(5, eventName, jsonData);
        }
    }

    public void trackUserSet(String params) {
        EasyPlatform.getInstance().trackUserSet(params);
    }

    public void setSuperProperties(String params) {
        JSONObject jsonData = null;
        try {
            // The whole argument must be one JSON object. If it is malformed, nothing is sent to
            // the platform.
            jsonData = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        EasyPlatform.getInstance().setSuperProperties(jsonData);
    }

    public void trackUserAdd(String params) {
        String key = null;
        int value = 0;
        try {
            // Both "key" and an integer "step" are required. For example,
            // {"key":"coins","step":10} calls trackUserAdd("coins",10). If either is missing,
            // nothing is tracked.
            JSONObject jsonObjectText = new JSONObject(params);
            key = jsonObjectText.getString("key");
            value = jsonObjectText.getInt("step");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        EasyPlatform.getInstance().trackUserAdd(key, value);
    }

    public void reqRemoteConfig() {
        EasyPlatform.getInstance().reqRemoteConfig(new IRemoteListener() {
            @Override
            public void onResult(JSONObject jsonObject) {
                Log.d("reqRemoteConfig:" + jsonObject);
                // These three keys are removed before the config is passed on, so Unity receives
                // the rest of the remote config under OnRemoteResult.
                if (jsonObject.has("Direct_sold_resources")) {
                    jsonObject.remove("Direct_sold_resources");
                }

                if (jsonObject.has("Direct_sold_control")) {
                    jsonObject.remove("Direct_sold_control");
                }
                if (jsonObject.has("promote_data")) {
                    jsonObject.remove("promote_data");
                }

                Log.d("reqRemoteConfig 2:" + jsonObject);
                sendCallback(CALLBACK_REMOTE, jsonObject.toString());
            }
        });
    }

    public String getCloudConfig(final String key) {
        return EasyPlatform.getInstance().getRemoteConfig(key);
    }

    public void requestAssetDelivery(String name) {
        EasyPlatform.getInstance().requestAssetDelivery(name);
    }

    public String getAssetPath(String path) {
        return EasyPlatform.getInstance().getAssetPath(path);
    }

    public void removePack(String packName) {
        EasyPlatform.getInstance().removePack(packName);
    }

    public void cancelPack(String packName) {
        EasyPlatform.getInstance().cancelPack(packName);
    }

    public void showReviewAlert() {
        EasyPlatform.getInstance().showReviewAlert();
    }

    public void startAppStore(String appId) {
        EasyPlatform.getInstance().startAppStore(appId);
    }

    public void shareText(String text) {
        EasyPlatform.getInstance().shareText(text);
    }

    private String getDeviceInfo() {
        return EasyPlatform.getInstance().getDeviceInfo(this);
    }

    public void openWifiSettings() {
        Log.d("openWifiSettings");
        EasyPlatform.getInstance().openWifiSetting();
    }

    public void openPhoneSettings() {
        Log.d("openPhoneSettings");
        EasyPlatform.getInstance().openPhoneSetting();
    }

    /**
     * A numeric argument is the vibration length in milliseconds, so "200" vibrates for 200 ms.
     * For text that is not a number, "short" gives 50 ms and anything else gives 500 ms.
     */
    public void phoneVibrate(String timeInter) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            vibrator.vibrate(Integer.parseInt(timeInter));
        } catch (NumberFormatException e) {
            if (timeInter.equals("short")) {
                vibrator.vibrate(50);
            } else {
                vibrator.vibrate(500);
            }
        }
    }

    public void SkipSub(){
        EasyPlatform.getInstance().skipSub();
    }

    public void loadSnapshot() {
        EasyPlatform.getInstance().loadSnapshot();
    }

    public void saveSnapshot(String gameData) {
        EasyPlatform.getInstance().saveSnapshot(gameData);
    }

    public void showSnapshot() {
        EasyPlatform.getInstance().showSnapshot();
    }

    public String getNetworkType() {
        return EasyPlatform.getInstance().getNetWorkType(this);
    }

    public void showPrivacyOptions(){
        EasyPlatform.getInstance().showPrivacyOptions();
    }

    public boolean isEURegion(){
        return EasyPlatform.getInstance().GetEu();
    }

    /**
     * productId and price are required, and getString and getInt throw if they are missing. The
     * setters run in order, so fields set before the failure keep their values. For example, if
     * price is missing, the product, name, description and currency are set, but price and
     * cpOrderID are not. A missing currency becomes the empty string.
     */
    public EasyOrder parsePayParams(String payParams) {
        EasyOrder easyOrder = new EasyOrder();
        try {
            JSONObject jsonObject = new JSONObject(payParams);
            easyOrder.setProductID(jsonObject.getString("productId"));
            easyOrder.setProductName(jsonObject.optString("productName", ""));
            easyOrder.setProductDesc(jsonObject.optString("productDesc", ""));
            easyOrder.setCurrency(jsonObject.optString("currency"));
            easyOrder.setPrice(jsonObject.getInt("price"));
            // The order id comes from ToolUtils, not from the game's JSON.
            easyOrder.setCpOrderID(ToolUtils.orderrGenerator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return easyOrder;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyPlatform.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        EasyPlatform.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EasyPlatform.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EasyPlatform.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyPlatform.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        // The platform is notified before super.onDestroy, while the activity is still valid.
        EasyPlatform.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void hideNav() {
        // Hides the navigation and status bars in sticky immersive mode, laying the content out
        // behind them with stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Log.d(TAG, "隐藏导航栏");
    }
}
