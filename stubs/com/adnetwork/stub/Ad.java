// Stand-in for the ad network SDK: one ad of one unit id. A load of any non-empty unit id fills,
// an empty one fails; results come back on the main looper. A shown ad reports revenue 0, a
// rewarded ad grants its reward when shown, and a full-screen ad (interstitial, rewarded) closes
// on the next main-looper turn; other formats stay on screen until hidden.
package com.adnetwork.stub;

import android.os.Handler;
import android.os.Looper;

public class Ad {
    public enum Format { BANNER, INTERSTITIAL, REWARDED, NATIVE }

    public interface Listener {
        void onLoaded(Ad ad);

        void onFailed(Ad ad, String error);

        void onShown(Ad ad, double revenue);

        void onReward(Ad ad);

        void onClosed(Ad ad);
    }

    private static String loadError;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Format format;
    private final String unitId;
    private final Listener listener;
    private boolean loaded;
    private boolean visible;

    public Ad(Format format, String unitId, Listener listener) {
        this.format = format;
        this.unitId = unitId;
        this.listener = listener;
    }

    /** Test hook: every later load fails with this error, until reset. */
    public static void failLoads(String error) {
        loadError = error;
    }

    /** Test hook: loads fill again. */
    public static void reset() {
        loadError = null;
    }

    public String getUnitId() {
        return unitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isVisible() {
        return visible;
    }

    public void load() {
        final String error = unitId == null || unitId.isEmpty() ? "No fill: empty ad unit id" : loadError;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onFailed(Ad.this, error);
                } else {
                    loaded = true;
                    listener.onLoaded(Ad.this);
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        visible = true;
        listener.onShown(this, 0);
        if (format == Format.REWARDED) {
            listener.onReward(this);
        }
        if (format == Format.INTERSTITIAL || format == Format.REWARDED) {
            loaded = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    visible = false;
                    listener.onClosed(Ad.this);
                }
            });
        }
    }

    public void hide() {
        visible = false;
    }
}
