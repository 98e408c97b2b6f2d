package com.ey.sdk.base.plugin.itf.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;

/**
 * A store channel plug-in. EasyPlatform creates the one that the settings name, then calls
 * onCreate, setChannelListener and init; the other calls come from the game.
 */
public abstract class IBChannel {

    public abstract void init(Context context, EasyParams params);

    public abstract void setChannelListener(IChannelListener channelListener);

    public abstract void login();

    public abstract void pay(EasyOrder order);

    /**
     * Called before setChannelListener, so no listener is there yet.
     */
    public void onCreate(Activity activity) {
    }

    /**
     * The defaults do nothing or answer "", so a channel overrides only what it supports.
     */
    public String getProductInfo() {
        return "";
    }

    public void queryProducts() {
    }

    public void querySubStatus() {
    }

    public String getAllSubInfo() {
        return "";
    }

    public void reqEntitledStatus() {
    }

    public void loadSnapshot() {
    }

    public void saveSnapshot(String dataString) {
    }

    public void showSnapshot() {
    }

    public void shareText(String string) {
    }

    public void showReviewAlert() {
    }

    public void skipSub() {
    }

    public void startAppStore(String packageName) {
    }

    /**
     * EasyPlatform forwards its own lifecycle and onActivityResult calls here unchanged.
     */
    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
