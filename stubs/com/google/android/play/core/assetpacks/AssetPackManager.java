// Stand-in for Play Asset Delivery. A fetched pack goes PENDING, DOWNLOADING, then COMPLETED, one
// step per main-looper turn, and is installed as an empty folder under the app's files; a pack
// not yet completed can be cancelled; a removed pack has no location.
package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetPackManager {
    static final long PACK_SIZE = 1024;
    private final File root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Map<String, Integer> states = new HashMap<>();

    AssetPackManager(Context context) {
        root = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void fetch(List<String> packNames) {
        for (String name : packNames) {
            step(name, AssetPackStatus.PENDING);
        }
    }

    private void step(final String name, final int status) {
        states.put(name, status);
        if (status == AssetPackStatus.COMPLETED) {
            new File(root, name + "/assets").mkdirs();
        }
        notifyState(name, status);
        if (status < AssetPackStatus.COMPLETED) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Integer now = states.get(name);
                    if (now != null && now == status) {
                        step(name, status == AssetPackStatus.PENDING ? AssetPackStatus.DOWNLOADING : AssetPackStatus.COMPLETED);
                    }
                }
            });
        }
    }

    private void notifyState(String name, int status) {
        // Byte counts come from the fixed PACK_SIZE, half at DOWNLOADING; the real service reports
        // the pack's true sizes.
        long done = status == AssetPackStatus.COMPLETED ? PACK_SIZE : status == AssetPackStatus.DOWNLOADING ? PACK_SIZE / 2 : 0;
        for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new AssetPackState(name, status, done, PACK_SIZE));
        }
    }

    public AssetPackLocation getPackLocation(String packName) {
        File assets = new File(root, packName + "/assets");
        return assets.isDirectory() ? new AssetPackLocation(assets.getAbsolutePath()) : null;
    }

    public void cancel(List<String> packNames) {
        for (String name : packNames) {
            Integer now = states.get(name);
            if (now != null && now < AssetPackStatus.COMPLETED) {
                states.put(name, AssetPackStatus.CANCELED);
                notifyState(name, AssetPackStatus.CANCELED);
            }
        }
    }

    public void removePack(String packName) {
        File pack = new File(root, packName);
        delete(pack);
        states.remove(packName);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
