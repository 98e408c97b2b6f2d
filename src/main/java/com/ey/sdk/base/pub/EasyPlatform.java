package com.ey.sdk.base.pub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.core.ad.admob.AdAutoManager;
import com.ey.sdk.base.core.ad.admob.EventReporter;
import com.ey.sdk.base.listener.EeayListener;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.listener.IRemoteListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.base.plugin.itf.base.IBChannel;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The SDK's facade: reads the settings, starts the channel that they name and the ads, and passes
 * the game's calls on.
 */
public class EasyPlatform {
    public static final String SETTINGS_FILE = "easy_params.json";
    /**
     * The 27 EU states plus IS, LI and NO. GetEu matches the device locale's country, not where
     * the player is.
     */
    static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO");
    private static EasyPlatform instance;
    private Activity activity;
    private EeayListener listener;
    private EasyParams params;
    private IBChannel channel;
    /**
     * Never null: it stays an empty object when the settings lack "remote_config" or fail to load.
     */
    private JSONObject remoteConfig = new JSONObject();
    private AssetPackManager assetPackManager;

    public static EasyPlatform getInstance() {
        if (instance == null) {
            instance = new EasyPlatform();
        }
        return instance;
    }

    public void initSDK(Activity activity, EeayListener listener) {
        this.activity = activity;
        this.listener = listener;
        try {
            // Read first: nothing after it in this block runs when the settings file is missing or
            // not valid JSON.
            JSONObject settings = new JSONObject(readAsset(activity, SETTINGS_FILE));
            params = new EasyParams(settings);
            // A "remote_config" that is not a JSON object also leaves an empty object.
            remoteConfig = settings.optJSONObject("remote_config") == null ? new JSONObject() : settings.getJSONObject("remote_config");
            // The "channel" setting holds a full class name. The class needs a public no-argument
            // constructor and must extend IBChannel.
            channel = (IBChannel) Class.forName(params.getString("channel")).newInstance();
            channel.onCreate(activity);
            // Order matters: the listener is set before init, because GooglePay1.init passes it on
            // to GooglePayApi.
            channel.setChannelListener(new ChannelListener());
            channel.init(activity, params);
        } catch (Exception e) {
            Log.e("initSDK failed: " + e);
            e.printStackTrace();
        }
        // Ads start whenever the settings were read, even if the channel failed to start.
        if (params != null) {
            EasyAdPlaform.getInstance().init(activity, params);
        }
    }

    static String readAsset(Context context, String name) throws Exception {
        InputStream in = context.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read answers -1 at the end of the stream, and that ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoding once at the end keeps whole any multi-byte UTF-8 character that a 4096-byte
        // read splits.
        return out.toString("UTF-8");
    }

    /**
     * Hands each channel result to the game's listener.
     */
    class ChannelListener implements IChannelListener {
        @Override
        public void onLoginResult(UserInfo userInfo) {
            listener.onLoginResult(userInfo);
        }

        @Override
        public void onPaySuccess(EasyOrder order) {
            listener.onPaySuccess(order);
        }

        @Override
        public void onPayFailed(EasyOrder order, String msg) {
            // The failure text stops here, because EeayListener.onPayFailed takes only the order.
            Log.d("pay failed: " + msg);
            listener.onPayFailed(order);
        }

        @Override
        public void onQueryResult(String type, boolean result) {
            listener.onQueryResult(type, result);
        }

        @Override
        public void onGameSaveResult(boolean result, String msg) {
            listener.onGameSaveResult(result, msg);
        }

        @Override
        public void onGameDataResult(boolean result, String msg) {
            listener.onGameDataResult(result, msg);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        // Needs initSDK first, since activity is set there.
        activity.runOnUiThread(runnable);
    }

    public void login() {
        channel.login();
    }

    public void pay(EasyOrder order) {
        channel.pay(order);
    }

    public void querySubStatus() {
        channel.querySubStatus();
    }

    public void reqEntitledStatus() {
        channel.reqEntitledStatus();
    }

    public String getAllSubInfo() {
        return channel.getAllSubInfo();
    }

    public void queryProducts() {
        channel.queryProducts();
    }

    public String getProductInfo() {
        return channel.getProductInfo();
    }

    public void loadSnapshot() {
        channel.loadSnapshot();
    }

    public void saveSnapshot(String data) {
        channel.saveSnapshot(data);
    }

    public void showSnapshot() {
        channel.showSnapshot();
    }

    public void showReviewAlert() {
        channel.showReviewAlert();
    }

    public void startAppStore(String appId) {
        channel.startAppStore(appId);
    }

    public void shareText(String text) {
        channel.shareText(text);
    }

    public void skipSub() {
        channel.skipSub();
    }

    public void track(int level, String eventName, JSONObject data) {
        EventReporter.getInstance().reportEvent(level, eventName, data);
    }

    public void trackUserSet(String params) {
        try {
            EventReporter.getInstance().userSet(new JSONObject(params));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSuperProperties(JSONObject properties) {
        EventReporter.getInstance().setSuperProperties(properties);
    }

    public void trackUserAdd(String key, int value) {
        EventReporter.getInstance().userAdd(key, value);
    }

    /**
     * The remote config comes from the settings; the ad tuning gets it too. Each caller gets its
     * own copy.
     */
    public void reqRemoteConfig(IRemoteListener remoteListener) {
        try {
            // Copying through toString gives a deep copy, so neither side can change remoteConfig
            // or the other's object.
            AdAutoManager.getInstance().onRemoteConfig(new JSONObject(remoteConfig.toString()));
            remoteListener.onResult(new JSONObject(remoteConfig.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getRemoteConfig(String key) {
        // A missing key answers "". A nested object or array comes back as its JSON text.
        return remoteConfig.optString(key, "");
    }

    AssetPackManager assetPacks() {
        // Created on first use, so the state listener is registered exactly once.
        if (assetPackManager == null) {
            assetPackManager = AssetPackManagerFactory.getInstance(activity);
            assetPackManager.registerListener(new AssetPackStateUpdateListener() {
                @Override
                public void onStateUpdate(AssetPackState state) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("name", state.name());
                        data.put("downloaded", state.bytesDownloaded());
                        data.put("total", state.totalBytesToDownload());
                        // Example data: {"name":"level2","downloaded":1048576,"total":4194304}.
                        // The status goes as its decimal text.
                        listener.onPadResult(String.valueOf(state.status()), data.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return assetPackManager;
    }

    public void requestAssetDelivery(String name) {
        assetPacks().fetch(Collections.singletonList(name));
    }

    public String getAssetPath(String name) {
        AssetPackLocation location = assetPacks().getPackLocation(name);
        // getPackLocation answers null for a pack that is not on the device, and that maps to "".
        return location == null ? "" : location.assetsPath();
    }

    public void removePack(String name) {
        assetPacks().removePack(name);
    }

    public void cancelPack(String name) {
        assetPacks().cancel(Collections.singletonList(name));
    }

    public String getDeviceInfo(Context context) {
        try {
            JSONObject info = new JSONObject();
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os", Build.VERSION.RELEASE);
            info.put("language", Locale.getDefault().getLanguage());
            info.put("network", getNetWorkType(context));
            return info.toString();
        } catch (Exception e) {
            // A JSON failure answers "" instead of partial data.
            return "";
        }
    }

    public String getNetWorkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Not connected counts as "none". Any connected type other than Wi-Fi, such as ethernet,
        // reports "mobile".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public void openWifiSetting() {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public void openPhoneSetting() {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    public boolean GetEu() {
        // Locale.ROOT keeps upper-casing independent of the device language. An empty country
        // matches nothing.
        return EEA.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT));
    }

    public void showPrivacyOptions() {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
            @Override
            public void onConsentFormDismissed(FormError formError) {
                // formError is null when the form closed without an error.
                Log.d("privacy options closed" + (formError == null ? "" : ": " + formError.getMessage()));
            }
        });
    }

    public void onStart() {
        channel.onStart();
    }

    public void onRestart() {
        channel.onRestart();
    }

    public void onResume() {
        channel.onResume();
    }

    public void onPause() {
        channel.onPause();
    }

    public void onStop() {
        channel.onStop();
    }

    public void onDestroy() {
        channel.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        channel.onActivityResult(requestCode, resultCode, data);
    }
}
