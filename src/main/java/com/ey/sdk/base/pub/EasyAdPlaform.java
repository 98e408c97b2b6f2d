package com.ey.sdk.base.pub;

import android.app.Activity;

import com.adnetwork.stub.Ad;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.core.ad.admob.AdAutoManager;
import com.ey.sdk.base.core.ad.admob.AdPosIdController;
import com.ey.sdk.base.listener.base.BaseAdListener;
import com.ey.sdk.base.model.AdType;
import com.ey.sdk.base.model.EasyParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's ad facade: one ad per type from the ad network, loaded at init and again after a
 * full-screen ad closes. Interstitial and native shows drive AdAutoManager's counters, and their
 * loads try AdPosIdController's pos ids in order. Events carry adType.getAdType() as the slot.
 */
public class EasyAdPlaform {
    private static EasyAdPlaform instance;
    private final Map<AdType, Slot> slots = new HashMap<>();
    private BaseAdListener listener;
    private EasyParams params;

    public static EasyAdPlaform getInstance() {
        if (instance == null) {
            instance = new EasyAdPlaform();
        }
        return instance;
    }

    public void setListener(BaseAdListener listener) {
        this.listener = listener;
    }

    public void init(Activity activity, EasyParams params) {
        this.params = params;
        // AdAutoManager gets the activity and settings before any load, because the first load
        // failures already report to it.
        AdAutoManager.getInstance().init(activity);
        AdAutoManager.getInstance().onLocalParams(params);
        // Every type loads at init, including types the game never shows.
        for (AdType adType : AdType.values()) {
            slot(adType).load();
        }
    }

    /**
     * Shows the type's ad when one is ready; otherwise an interstitial or native show counts as a
     * skip, three in a row let AdAutoManager pick new pos ids, and a new load starts.
     */
    public void show(AdType adType, String adSlot) {
        Log.d("ad show " + adType.getAdType() + " slot:" + adSlot);
        Slot slot = slot(adType);
        // Only interstitial and native shows touch the counters; banners, videos and the rest
        // never do.
        boolean counted = isCounted(adType);
        if (counted) {
            // The try is counted before the ready check, so it counts whether or not the ad shows.
            AdAutoManager.getInstance().onTryShow();
        }
        if (slot.ad != null && slot.ad.isLoaded()) {
            slot.ad.show();
            return;
        }
        if (counted) {
            AdAutoManager.getInstance().onSkip();
            if (AdAutoManager.getInstance().skipCount >= 3) {
                AdAutoManager.getInstance().dispatchAds(0);
            }
        }
        // A load already in progress makes this a no-op, so repeated shows never start parallel
        // loads.
        slot.load();
    }

    public void hide(AdType adType) {
        Slot slot = slot(adType);
        if (slot.ad != null) {
            slot.ad.hide();
        }
    }

    public boolean isReady(AdType adType) {
        // Asking about a type creates its empty slot but starts no load.
        Slot slot = slot(adType);
        return slot.ad != null && slot.ad.isLoaded();
    }

    private Slot slot(AdType adType) {
        Slot slot = slots.get(adType);
        if (slot == null) {
            slot = new Slot(adType);
            slots.put(adType, slot);
        }
        return slot;
    }

    static boolean isCounted(AdType adType) {
        return adType == AdType.Inters || adType == AdType.Native;
    }

    /**
     * Native, Template and Patch all load as native ads.
     */
    static Ad.Format format(AdType adType) {
        switch (adType) {
            case Banner:
                return Ad.Format.BANNER;
            case Inters:
                return Ad.Format.INTERSTITIAL;
            case Video:
                return Ad.Format.REWARDED;
            default:
                return Ad.Format.NATIVE;
        }
    }

    /**
     * The unit ids a load tries in order: the pos ids for interstitial and native when there are
     * any, else the settings' id "ad_<type>_id".
     */
    List<String> unitIds(AdType adType) {
        List<String> ids = new ArrayList<>();
        if (isCounted(adType)) {
            ids.addAll(AdPosIdController.getInstance().getPosIds(adType));
        }
        // The list is never empty, so ids.get(0) in loadCurrent always exists. A missing setting
        // yields "", which is still tried.
        if (ids.isEmpty()) {
            ids.add(params.getString("ad_" + adType.getAdType() + "_id"));
        }
        return ids;
    }

    /**
     * The ad of one type and its load, which moves to the next unit id on each failure.
     */
    class Slot implements Ad.Listener {
        final AdType adType;
        Ad ad;
        boolean loading;
        List<String> ids;
        int index;

        Slot(AdType adType) {
            this.adType = adType;
        }

        void load() {
            if (loading) {
                return;
            }
            loading = true;
            // Ids are read fresh for each load, so pos ids picked by dispatchAds apply from the
            // next load. A running load keeps the ids it started with.
            ids = unitIds(adType);
            index = 0;
            loadCurrent();
        }

        void loadCurrent() {
            // Each attempt builds a new Ad and replaces the one the slot held.
            ad = new Ad(format(adType), ids.get(index), this);
            ad.load();
        }

        @Override
        public void onLoaded(Ad ad) {
            Log.d("ad loaded " + adType.getAdType() + " id:" + ad.getUnitId());
            loading = false;
            listener.onAdReady(adType.getAdType());
        }

        @Override
        public void onFailed(Ad ad, String error) {
            Log.w("ad load failed " + adType.getAdType() + " id:" + ad.getUnitId() + " error:" + error);
            AdAutoManager.getInstance().onAdError(error);
            index++;
            if (index < ids.size()) {
                loadCurrent();
            } else {
                // After the last id fails, the slot stays idle until the next show or close starts
                // a load.
                loading = false;
            }
        }

        @Override
        public void onShown(Ad ad, double revenue) {
            if (isCounted(adType)) {
                // Revenue is narrowed to float for the counters.
                AdAutoManager.getInstance().onShow((float) revenue);
            }
            listener.onAdShow(adType.getAdType());
        }

        @Override
        public void onReward(Ad ad) {
            listener.onAdReward(adType.getAdType());
        }

        @Override
        public void onClosed(Ad ad) {
            listener.onAdClose(adType.getAdType());
            // Reloading after a close keeps an ad ready for the next show. This runs for every
            // type that reports a close.
            load();
        }
    }
}
