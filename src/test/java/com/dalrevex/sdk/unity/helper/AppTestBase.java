package com.dalrevex.sdk.unity.helper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.ey.sdk.base.pub.EasyPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does (RMApplication from the manifest, then UnityActivity through
 * onCreate, onStart and onResume) with every singleton new, and reads what Unity received.
 */
public class AppTestBase {
    /**
     * reset clears the static instance field of each class listed here. A singleton missing from
     * this list keeps its state from one test to the next.
     */
    static final String[] SINGLETONS = {
            "com.ey.sdk.base.pub.EasyPlatform", "com.ey.sdk.base.pub.EasyAdPlaform",
            "com.dalrevex.sdk.unity.helper.AdBridge", "com.ey.sdk.base.core.ad.admob.AdAutoManager",
            "com.ey.sdk.base.core.ad.admob.AdPosIdController", "com.ey.sdk.base.core.ad.admob.EventReporter",
            "com.ey.sdk.google.pay.tools.GoogleSaveGame", "com.ey.sdk.google.pay.tools.SnapshotCoordinator",
            "com.ey.sdk.google.pay.helper.GooglePayApi", "com.ey.sdk.google.pay.helper.GoogleClient",
            "com.ey.sdk.google.pay.helper.SubPayments", "adblock.AdBlockManager",
    };

    /** Clears every static singleton and stand-in state, so each test starts as a fresh install. */
    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                // Only non-final static fields typed as the class itself are cleared. Constants
                // and static fields of other types survive a reset.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    // Needed for private fields such as SnapshotCoordinator.instance.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // NetWorkUtils keeps its Retrofit in a static field of another type, which the loop above
        // skips, so it is cleared here.
        com.ey.sdk.google.pay.net.NetWorkUtils.retrofit = null;
        // Products, purchases, failures and sign-in states set in one test would otherwise carry
        // into the next.
        com.android.billingclient.api.BillingClient.reset();
        com.google.android.gms.games.SnapshotsClient.reset();
        com.google.android.gms.games.GamesSignInClient.setSignedOut(false);
        com.google.android.gms.games.PlayersClient.setOffline(false);
        com.adnetwork.stub.Ad.reset();
        com.google.android.play.core.assetpacks.AssetPackManagerFactory.reset();
        ShadowLog.clear();
    }

    public static UnityActivity start() throws Exception {
        reset();
        return launch();
    }

    /** Starts the app without a reset, for a test that set the stand-ins up first. */
    public static UnityActivity launch() {
        // setup() drives the activity through create, start and resume. idle then runs the
        // main-looper tasks those steps posted.
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each message that Unity received, as "(unsdk_callback).Method: text". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only INFO lines under the "Unity" tag count as messages. Other levels under that tag
            // are skipped.
            if (item.type == Log.INFO) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** The texts that Unity received for the given method, in order. */
    public static List<String> messages(String method) {
        // For method "OnAdResult" the prefix is CALLBACK_GAMEMETHOD_NAME + ".OnAdResult: ", and
        // only the text after it is kept.
        String prefix = UnityActivity.CALLBACK_GAMEMETHOD_NAME + "." + method + ": ";
        List<String> texts = new ArrayList<>();
        for (String message : unityMessages()) {
            if (message.startsWith(prefix)) {
                texts.add(message.substring(prefix.length()));
            }
        }
        return texts;
    }

    /** The text of the last message to the given method, or null. */
    public static String lastMessage(String method) {
        List<String> texts = messages(method);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** Whether a line logged under the tag contains the text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until done holds, for about five seconds at most (server answers come on other threads). */
    public static void until(Check done) throws Exception {
        // 500 rounds of idle plus a 10 ms sleep take at least 5 s before the final assert fails
        // the test.
        for (int i = 0; i < 500 && !done.holds(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.holds());
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** EasyPlatform's channel field: the channel is made from the settings' class name and kept private. */
    public static Field channelField() throws Exception {
        Field field = EasyPlatform.class.getDeclaredField("channel");
        field.setAccessible(true);
        return field;
    }
}
