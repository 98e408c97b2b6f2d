package com.ey.sdk.base.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import adblock.AdBlockManager;

import com.dalrevex.sdk.unity.helper.AppTestBase;
import com.dalrevex.sdk.unity.helper.UnityActivity;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.plugin.itf.base.IBChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /**
     * Messages logged under the tag, oldest first, so tests can pick them out by call order.
     */
    static List<String> logs(String tag) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            found.add(item.msg);
        }
        return found;
    }

    @Test
    public void trackCarriesSuperPropertiesAndUserPropertiesAddUp() throws Exception {
        UnityActivity activity = AppTestBase.start();
        // Startup logs are cleared so index 0 is the first tracked event.
        ShadowLog.clear();
        // The event's own "time" of 42 replaces this 0, while "channel" is added to the event from
        // the super properties.
        activity.setSuperProperties("{\"channel\":\"gp\",\"time\":0}");
        activity.track("{\"eventName\":\"race_end\",\"data\":{\"time\":42},\"level\":3}");
        activity.trackUserSet("{\"name\":\"bob\"}");
        // Each add reports the running total. Index 2 is the first add and index 3 is the second,
        // so two steps of 2 give "coins=4.0".
        activity.trackUserAdd("{\"key\":\"coins\",\"step\":2}");
        activity.trackUserAdd("{\"key\":\"coins\",\"step\":2}");
        List<String> events = logs("EventReporter");
        assertEquals("event level=3 name=race_end data={\"channel\":\"gp\",\"time\":42}", events.get(0));
        assertEquals("user set {\"name\":\"bob\"}", events.get(1));
        assertEquals("user add coins=4.0", events.get(3));
    }

    @Test
    public void trackDefaultsToLevelFiveAndDropsWhatLacksDataOrStep() throws Exception {
        UnityActivity activity = AppTestBase.start();
        ShadowLog.clear();
        // The level is 5 when the event names none. The event without data and the add without a
        // step log nothing, so only one line is expected.
        activity.track("{\"eventName\":\"lap\",\"data\":{}}");
        activity.track("{\"eventName\":\"crash\"}");
        activity.trackUserAdd("{\"key\":\"coins\"}");
        assertEquals("[event level=5 name=lap data={}]", logs("EventReporter").toString());
    }

    @Test
    public void remoteConfigReachesUnityWithoutTheThreeKeysAndTheAdTuning() throws Exception {
        UnityActivity activity = AppTestBase.start();
        activity.reqRemoteConfig();
        assertEquals("{\"level_reward\":\"100\",\"daily_bonus\":\"on\"}", AppTestBase.lastMessage("OnRemoteResult"));
        assertTrue(logs("EasySDK").contains("admob auto ===================== remote key"));
        assertEquals("100", activity.getCloudConfig("level_reward"));
        // A missing key gives an empty string, not null.
        assertEquals("", activity.getCloudConfig("no_such_key"));
    }

    /**
     * Collects the single-digit code of each OnPadResult message in arrival order. A message whose
     * code is not one digit does not match and is kept whole.
     */
    static String padCodes() {
        List<String> codes = new ArrayList<>();
        for (String message : AppTestBase.unityMessages()) {
            if (message.contains("OnPadResult")) {
                codes.add(message.replaceAll(".*\"code\":\"(\\d)\".*", "$1"));
            }
        }
        return codes.toString();
    }

    @Test
    public void assetPackIsDeliveredStepByStepThenRemoved() throws Exception {
        UnityActivity activity = AppTestBase.start();
        activity.requestAssetDelivery("tracks");
        // The later delivery steps are posted to the main looper and only run here.
        AppTestBase.idle();
        assertEquals("[1, 2, 4]", padCodes());
        // The pack details arrive as a JSON string inside the message, hence the escaped quotes.
        assertTrue(AppTestBase.lastMessage("OnPadResult").contains("\\\"name\\\":\\\"tracks\\\""));
        assertTrue(activity.getAssetPath("tracks").endsWith("tracks/assets"));
        activity.removePack("tracks");
        // A removed pack has an empty path, not null.
        assertEquals("", activity.getAssetPath("tracks"));
    }

    @Test
    public void cancelledPendingPackNeverCompletes() throws Exception {
        UnityActivity activity = AppTestBase.start();
        activity.requestAssetDelivery("cars");
        // Cancelling before the looper runs leaves only the code sent at request time, followed by
        // 6. Codes 2 and 4 never come.
        activity.cancelPack("cars");
        AppTestBase.idle();
        assertEquals("[1, 6]", padCodes());
        assertEquals("", activity.getAssetPath("cars"));
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() throws Exception {
        UnityActivity activity = AppTestBase.start();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertEquals("wifi", activity.getNetworkType());
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        assertEquals("mobile", activity.getNetworkType());
        // No active network at all reads as "none".
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("none", activity.getNetworkType());
    }

    /**
     * Builds a connected network of the given type, with subtype 0.
     */
    static NetworkInfo network(int type) {
        return org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void euRegionFollowsTheDeviceCountry() throws Exception {
        UnityActivity activity = AppTestBase.start();
        // The default locale is process-wide. It is restored in finally so that a failed assertion
        // cannot leave Germany or the US set for later tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertTrue(activity.isEURegion());
            Locale.setDefault(Locale.US);
            assertFalse(activity.isEURegion());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void privacyFormAndSettingsScreensOpen() throws Exception {
        UnityActivity activity = AppTestBase.start();
        activity.showPrivacyOptions();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy options", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The close callback is posted, so the looper must run before the log is checked.
        AppTestBase.idle();
        assertTrue(logs("EasySDK").contains("privacy options closed"));
        activity.openWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.openPhoneSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void vibrateTakesMillisecondsOrShortOrElseHalfASecond() throws Exception {
        UnityActivity activity = AppTestBase.start();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A numeric string is taken as milliseconds, "short" as 50 ms, and any other word as 500
        // ms.
        activity.phoneVibrate("120");
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        activity.phoneVibrate("short");
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        activity.phoneVibrate("long");
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void hideNavSetsStickyImmersiveFlags() throws Exception {
        UnityActivity activity = AppTestBase.start();
        activity.hideNav();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int wanted = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Masking with the wanted bits lets other flags set by the activity pass, but all four
        // must be on.
        assertEquals(wanted, flags & wanted);
    }

    /** Records each lifecycle call; GooglePay leaves most of them to IBChannel's empty defaults. */
    static class RecordingChannel extends IBChannel {
        final List<String> calls = new ArrayList<>();
        public void init(Context context, EasyParams params) {}
        public void setChannelListener(IChannelListener channelListener) {}
        public void login() {}
        public void pay(EasyOrder order) {}
        public void onStart() { calls.add("start"); }
        public void onRestart() { calls.add("restart"); }
        public void onResume() { calls.add("resume"); }
        public void onPause() { calls.add("pause"); }
        public void onStop() { calls.add("stop"); }
        public void onDestroy() { calls.add("destroy"); }
        /**
         * The request code is kept so the record shows which result arrived.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result" + requestCode); }
    }

    @Test
    public void eachLifecycleCallReachesTheChannel() throws Exception {
        AppTestBase.reset();
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
        RecordingChannel channel = new RecordingChannel();
        // The channel is made from the settings file's class name: there is no other way to put one in.
        AppTestBase.channelField().set(EasyPlatform.getInstance(), channel);
        // The channel is swapped in after setup, so the create, start and resume calls from setup
        // are not recorded and the list begins at pause.
        controller.pause().stop().restart().resume();
        shadowOf(controller.get()).callOnActivityResult(9002, Activity.RESULT_OK, new Intent());
        controller.pause().stop().destroy();
        AppTestBase.idle();
        // Android calls onStart after onRestart, so restart is followed by start.
        assertEquals("[pause, stop, restart, start, resume, result9002, pause, stop, destroy]", channel.calls.toString());
    }

    @Test
    public void adRemoverStartsThroughItsCatchAndFinishesBlockedActivitiesOnly() throws Exception {
        // This scan runs before reset and launch, so it sees only what was logged when the
        // application started: a warning with an empty tag that names an exception.
        boolean caught = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            caught |= item.type == Log.WARN && "".equals(item.tag) && item.msg.contains("Exception");
        }
        assertTrue("RMApplication's failed asset open is logged", caught);
        AppTestBase.reset();
        // Entries are class names. A plain Activity matches and is finished at create, while
        // UnityActivity does not match.
        AdBlockManager.getInstance().urls.add("android.app.Activity");
        UnityActivity game = AppTestBase.launch();
        Activity blocked = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(blocked.isFinishing());
        assertFalse(game.isFinishing());
    }
}
