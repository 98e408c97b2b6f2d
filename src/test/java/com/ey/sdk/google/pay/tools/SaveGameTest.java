package com.ey.sdk.google.pay.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.dalrevex.sdk.unity.helper.AppTestBase;
import com.dalrevex.sdk.unity.helper.UnityActivity;
import com.ey.sdk.base.pub.EasyPlatform;
import com.ey.sdk.google.pay.GooglePay;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the save-game flow through UnityActivity against the Play Games stubs; idle() runs the
 * queued callbacks before a test reads the messages the game got.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveGameTest {
    /**
     * Every finished save sends this same type-1 message; loads come as type 2 with the text in
     * data.
     */
    static final String SAVED = "{\"type\":1,\"state\":true,\"data\":\"Snapshot saved!\"}";

    /**
     * The text goes in without escaping, so tests only use texts with no quote or backslash.
     */
    static String loaded(String data) {
        return "{\"type\":2,\"state\":true,\"data\":\"" + data + "\"}";
    }

    /**
     * Logs in with the stub's default player, which leaves the save game connected.
     */
    static UnityActivity signedIn() throws Exception {
        UnityActivity activity = AppTestBase.start();
        activity.login();
        AppTestBase.idle();
        return activity;
    }

    @Test
    public void loginSendsThePlayerAndConnectsTheSaveGame() throws Exception {
        UnityActivity activity = signedIn();

        // The expected id and name come from the same client the login asked.
        Player player = PlayGames.getPlayersClient(activity).getCurrentPlayer().getResult();
        JSONObject login = new JSONObject(AppTestBase.lastMessage(UnityActivity.CALLBACK_LOGIN));
        assertEquals(player.getPlayerId(), login.getString("userId"));
        assertEquals(player.getDisplayName(), login.getString("username"));
        assertTrue(GoogleSaveGame.getInstance().isSignedIn());
    }

    @Test
    public void aFailedPlayerRequestSendsTheTestUserWithoutSaveGame() throws Exception {
        UnityActivity activity = AppTestBase.start();
        // Set after start, so only the login below meets the failing player request.
        PlayersClient.setOffline(true);

        activity.login();
        AppTestBase.idle();

        assertEquals("test", new JSONObject(AppTestBase.lastMessage(UnityActivity.CALLBACK_LOGIN)).getString("userId"));
        assertFalse(GoogleSaveGame.getInstance().isSignedIn());
    }

    @Test
    public void loginWithSaveGameOffSendsTheTestUser() throws Exception {
        UnityActivity activity = AppTestBase.start();
        // The shipped settings turn save_game on; the channel holds what it read (no other way in).
        ((GooglePay) AppTestBase.channelField().get(EasyPlatform.getInstance())).saveGameEnabled = false;

        activity.login();
        AppTestBase.idle();

        assertEquals("test", new JSONObject(AppTestBase.lastMessage(UnityActivity.CALLBACK_LOGIN)).getString("userId"));
        assertFalse(GoogleSaveGame.getInstance().isSignedIn());
    }

    @Test
    public void savedTextsLoadAsTheLastOneAndAnEmptyTextSavesNothing() throws Exception {
        UnityActivity activity = signedIn();

        activity.saveSnapshot("lap 1");
        activity.saveSnapshot("lap 2");
        activity.saveSnapshot("");
        activity.loadSnapshot();
        AppTestBase.idle();

        // Three saves but two SAVED messages: the empty text sends nothing and leaves "lap 2"
        // stored.
        assertEquals(Arrays.asList(SAVED, SAVED, loaded("lap 2")), AppTestBase.messages(UnityActivity.CALLBACK_DATA));
    }

    @Test
    public void withoutSignInTheSaveCallsShowTheSignInPromptWhoseOkSignsIn() throws Exception {
        AppTestBase.reset();
        GamesSignInClient.setSignedOut(true);
        UnityActivity activity = AppTestBase.launch();
        String pleaseSignIn = activity.getString(com.ZalneRix.RacingDriver.R.string.please_sign_in);

        // Before login there is no sign-in to start: a plain tip.
        activity.loadSnapshot();
        AppTestBase.idle();
        assertEquals(pleaseSignIn, ShadowToast.getTextOfLatestToast());

        // A login that finds no signed-in player: each call shows the prompt instead.
        activity.login();
        AppTestBase.idle();
        assertEquals("test", new JSONObject(AppTestBase.lastMessage(UnityActivity.CALLBACK_LOGIN)).getString("userId"));
        activity.saveSnapshot("lap 1");
        activity.showSnapshot();
        activity.loadSnapshot();
        AppTestBase.idle();
        // One prompt per call: save, show and load each raise their own dialog.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pleaseSignIn, shadowOf(prompt).getMessage().toString());
        // Nothing was saved or loaded and no picker was started while signed out.
        assertTrue(AppTestBase.messages(UnityActivity.CALLBACK_DATA).isEmpty());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // Cleared before the click so the login the prompt's button starts finds a player.
        GamesSignInClient.setSignedOut(false);
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestBase.idle();
        Player player = PlayGames.getPlayersClient(activity).getCurrentPlayer().getResult();
        assertEquals(player.getPlayerId(), new JSONObject(AppTestBase.lastMessage(UnityActivity.CALLBACK_LOGIN)).getString("userId"));
        assertTrue(GoogleSaveGame.getInstance().isSignedIn());
    }

    @Test
    public void pickerLoadsThePickedSnapshotOrSavesUnderANewName() throws Exception {
        UnityActivity activity = signedIn();
        activity.saveSnapshot("first");

        activity.showSnapshot();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be started with request code 9002.
        assertEquals(9002, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        // This goes to the new snapshot, so the first one keeps "first".
        activity.saveSnapshot("second");
        // snapshotTemp is the slot "first" went to, as the loads asserted below show.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("snapshotTemp", 0)));
        // The picked snapshot is now the current one.
        activity.loadSnapshot();
        AppTestBase.idle();

        // Three SAVEDs: "first", the save a new-name pick makes at once, and "second". Picking
        // snapshotTemp loads "first", and the later load reads it again.
        assertEquals(Arrays.asList(SAVED, SAVED, SAVED, loaded("first"), loaded("first")), AppTestBase.messages(UnityActivity.CALLBACK_DATA));

        // A picked snapshot that is gone: the game hears of the failed load and the dialog goes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("deleted", 0)));
        AppTestBase.idle();
        assertFalse(new JSONObject(AppTestBase.lastMessage(UnityActivity.CALLBACK_DATA)).getBoolean("state"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aConflictResolvesToTheLaterModifiedSnapshot() throws Exception {
        UnityActivity activity = signedIn();
        activity.saveSnapshot("stored");

        // Modified 60 s in the future, the conflicting copy is the later one, so the load returns
        // "cloud".
        SnapshotsClient.forceConflictOnNextOpen("cloud".getBytes(), System.currentTimeMillis() + 60_000);
        activity.loadSnapshot();
        AppTestBase.idle();
        // A save that meets a conflict writes over the version that wins, here the stored one.
        SnapshotsClient.forceConflictOnNextOpen("stale".getBytes(), 1);
        activity.saveSnapshot("mine");
        AppTestBase.idle();
        // A save asked for while a load waits on its conflict still writes its own text.
        SnapshotsClient.forceConflictOnNextOpen("stale".getBytes(), 1);
        activity.loadSnapshot();
        activity.saveSnapshot("last");
        activity.loadSnapshot();
        AppTestBase.idle();

        // The load asked before "last" still returns "mine", so the save waited for that load to
        // finish.
        assertEquals(Arrays.asList(SAVED, loaded("cloud"), SAVED, loaded("mine"), SAVED, loaded("last")),
                AppTestBase.messages(UnityActivity.CALLBACK_DATA));
    }

    @Test
    public void coordinatorOpensAFileOnceUntilItIsClosed() throws Exception {
        SnapshotsClient client = PlayGames.getSnapshotsClient(AppTestBase.start());
        SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();

        // true creates the file when missing; "slot" then exists for the open with false below.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> first = coordinator.open(client, "slot", true);
        assertTrue(first.isSuccessful());
        // A file already open cannot be opened again, by name or by metadata.
        assertFalse(coordinator.open(client, new SnapshotMetadata("slot", 0)).isSuccessful());
        // Stays pending until the open file is discarded and closed.
        Task<Result> closed = coordinator.waitForClosed("slot");
        assertFalse(closed.isSuccessful());

        coordinator.discardAndClose(client, first.getResult().getData());
        assertTrue(closed.isSuccessful());
        assertTrue(coordinator.open(client, "slot", false).isSuccessful());
        // A failed open leaves the file closed.
        assertFalse(coordinator.open(client, "missing", false).isSuccessful());
        assertTrue(coordinator.waitForClosed("missing").isSuccessful());
    }

    @Test
    public void resumeRepeatsTheSignInAndStopDismissesTheLoadingDialog() throws Exception {
        AppTestBase.reset();
        // Built through a controller rather than start() so the test can pause, resume and stop
        // it.
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
        UnityActivity activity = controller.get();
        GamesSignInClient.setSignedOut(true);
        activity.login();
        AppTestBase.idle();

        GamesSignInClient.setSignedOut(false);
        // Each resume repeats the sign-in check, so the save game follows the current state.
        controller.pause().resume();
        AppTestBase.idle();
        assertTrue(GoogleSaveGame.getInstance().isSignedIn());
        // Signed out and back in with the same player: the save game connects again.
        GamesSignInClient.setSignedOut(true);
        controller.pause().resume();
        AppTestBase.idle();
        assertFalse(GoogleSaveGame.getInstance().isSignedIn());
        GamesSignInClient.setSignedOut(false);
        controller.pause().resume();
        AppTestBase.idle();
        assertTrue(GoogleSaveGame.getInstance().isSignedIn());

        // A load waits while its file is open elsewhere, with the loading dialog up.
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        // Holding the default slot open makes the next load wait in the coordinator.
        Snapshot held = SnapshotCoordinator.getInstance().open(client, "snapshotTemp", true).getResult().getData();
        activity.loadSnapshot();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Stopping must dismiss the dialog even though the load still waits.
        controller.pause().stop();
        AppTestBase.idle();
        assertFalse(loading.isShowing());

        SnapshotCoordinator.getInstance().discardAndClose(client, held);
        // Nothing was saved in this test, so the load that goes through once the slot is closed
        // reads an empty text.
        assertEquals(Arrays.asList(loaded("")), AppTestBase.messages(UnityActivity.CALLBACK_DATA));
    }
}
