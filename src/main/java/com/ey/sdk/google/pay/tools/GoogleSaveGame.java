/*
 * Runs Google Play Games cloud saves through one shared instance: init stores the Activity,
 * onConnected obtains a SnapshotsClient, and snapshot work then goes through SnapshotCoordinator.
 * A save or load waits for the name to close, opens it, resolves conflicts, and then either writes
 * gameData and commits, or reads into gameData and discards. Results go to gameDataListener when
 * one is set. The snapshot picker is started with request code 9002, and its result, passed back
 * through onActivityResult, selects or creates the save named by currentSaveName. The shared
 * fields (activity, snapshotsClient, currentSaveName, gameData, progressDialog) link all these
 * steps.
 */
package com.ey.sdk.google.pay.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.ResourceUtils;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.google.log.GoogleSign;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.SnapshotsClient.SnapshotConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.Calendar;

public class GoogleSaveGame {


    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    public static GoogleSaveGame instance;
    /**
     * Receives onGameSaveResult and onGameDataResult; each use checks it for null, so leaving it
     * unset only silences the results.
     */
    public IChannelListener gameDataListener;
    public static GoogleSaveGame getInstance() {
        if (instance == null)
            instance = new GoogleSaveGame();
        return instance;
    }

    /**
     * Set by init; used for the SnapshotsClient, dialogs, toasts and string lookups, so init must
     * run first.
     */
    public Activity activity;
    /**
     * Non-null only from a new player's onConnected until onDisconnected; isSignedIn reports
     * exactly this.
     */
    public SnapshotsClient snapshotsClient = null;
    /**
     * An empty string means no player; onConnected compares against it to ignore a repeated
     * sign-in by the same player.
     */
    public String playerId = "";
    /**
     * Name opened whenever no usable metadata is given; replaced when the picker chooses or
     * creates a save.
     */
    public String currentSaveName = "snapshotTemp";
    /**
     * Null whenever no loading dialog is held; loadSnapshot creates it and the load handlers or
     * onStop drop it.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Written by saveSnapshot and replaced by each successful load; the default instance holds
     * null data.
     */
    public GameData gameData = new GameData();


    /**
     * statusCode stays 0 unless e is an ApiException.
     */
    public static void showError(final GoogleSaveGame gameSave, final Exception e, String message) {


        int statusCode = 0;
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            statusCode = apiException.getStatusCode();
        }

        // For an ApiException with status 4 this gives "<message> statues: 4 exp:<exception>"; any
        // other exception shows status 0.
        String msg = message + " statues: " + statusCode + " exp:" + e;
        ResourceUtils.showTipStr(gameSave.activity, msg);
    }

    // 用于在成功登录时自动显示保存的游戏界面
    public boolean showSnapshotsOnSignIn = false;

    // 初始化
    public void init(Activity activity, boolean showSnapshotsOnSignIn) {
        // Stores only the values; no client is created until onConnected.
        this.activity = activity;
        this.showSnapshotsOnSignIn = showSnapshotsOnSignIn;

    }

    // 登录成功回调
    public void onConnected(String playerId) {
        Log.d("onConnected(): connected to Google APIs");

        // 谷歌获取PlayerId
        if (playerId == null || playerId.isEmpty()) {
            Log.e("onConnected(): Player ID is null or empty");
            return;
        }

        // 判断是否是同一个用户登录
        if (!this.playerId.equals(playerId)) {
            this.playerId = playerId;
            // The client is created here, so save, load and picker calls made before a successful
            // sign-in have no client.
            snapshotsClient = PlayGames.getSnapshotsClient(activity);
            Log.d("Sign-in successful! Loading game state from cloud.");
            // The picker opens only on a new player's sign-in, and only if init asked for it.
            if (showSnapshotsOnSignIn) {
                String title = ResourceUtils.getString(activity, "R.string.title_load_game");
                Log.d("showSnapshots ======================================== begin");
                // 显示快照
                SnapshotCoordinator.getInstance()
                        .getSelectSnapshotIntent(
                                snapshotsClient,
                                title,
                                false,
                                false,
                                5)
                        .addOnCompleteListener(new OnCompleteListener<Intent>() {
                            @Override
                            public void onComplete(Task<Intent> task) {
                                if (task.isSuccessful()) {
                                    // Request code 9002 is the one onActivityResult checks for
                                    // picker results.
                                    activity.startActivityForResult(task.getResult(), 9002);
                                    Log.d("showSnapshots ======================================== success");
                                } else {
                                    showError(GoogleSaveGame.this, task.getException(), ResourceUtils.getString(activity, "R.string.show_snapshots_error"));
                                    Log.e("Error while selecting a snapshot: " + task.getException() + "message:" + task.getException().getMessage());
                                }
                            }
                        });
                // Logged as soon as the request is issued, before the listener above runs.
                Log.d("showSnapshots ======================================== end");
            }
        }
    }

    // 显示快照
    public void showSnapshot() {


        // Uses snapshotsClient as onConnected left it; this method does not check isSignedIn.
        String title = ResourceUtils.getString(activity, "R.string.title_load_game");
        Log.d("showSnapshots ======================================== begin");


        // On success the picker is launched with request code 9002, which onActivityResult
        // expects. On failure the exception is shown and logged.
        SnapshotCoordinator.getInstance()
                .getSelectSnapshotIntent(
                        snapshotsClient,
                        title,
                        false,
                        false,
                        5)
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {
                            activity.startActivityForResult(task.getResult(), 9002);
                            Log.d("showSnapshots ======================================== success");
                        } else {
                            showError(GoogleSaveGame.this, task.getException(), ResourceUtils.getString(activity, "R.string.show_snapshots_error"));
                            Log.e("Error while selecting a snapshot: " + task.getException() + "message:" + task.getException().getMessage());

                        }
                    }
                });
        // Both log lines run right away, before the picker task completes.
        Log.d("showSnapshots ======================================== end");
        Log.d("showSnapshot ======================================== begin");

    }


    // 取出是否登录
    public boolean isSignedIn() {
        return snapshotsClient != null;
    }

    //登出成功回调
    public void onDisconnected() {
        Log.d("onDisconnected()");
        // With the client cleared, isSignedIn is false and onActivityResult drops incoming
        // results.
        snapshotsClient = null;
        // The next sign-in, even by the same player, connects again.
        playerId = "";
    }

    public void onStop() {
        // Dismisses a loading dialog still on screen when the Activity stops; a load that finishes
        // later finds the field null and does not dismiss it again.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // 执行操作结果
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult ======================================== resultCode：" + resultCode);
        // 判断登录
        if (!isSignedIn()) {
            Log.d("onActivityResult ======================================== 没登录");
            return;
        }

        // Other request codes, and a null Intent such as a cancelled picker, fall through with no
        // action.
        if (requestCode == 9002 && data != null) { // 9002：选择快照界面的请求码
            if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                SnapshotMetadata snapshotMetadata =
                        data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
                // The chosen name is kept so that later saveSnapshotData and loadSnapshotData
                // calls target the same save.
                currentSaveName = snapshotMetadata.getUniqueName();

                loadSnapshot(snapshotMetadata);
                Log.d("onActivityResult ======================================== loadSnapshot currentSaveName:" + currentSaveName);
            } else if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
                // A new save gets a name built from the current time in milliseconds, for example
                // "snapshotTemp-123456789".
                currentSaveName = "snapshotTemp-" + Long.toString(System.currentTimeMillis());
                // With null metadata the open goes by currentSaveName, so the current gameData is
                // written under the new name.
                saveSnapshot(null);
                Log.d("onActivityResult ======================================== loadSnapshot currentSaveName:" + currentSaveName);
            }

        }
    }


    // 保存快照
    public void saveSnapshot(final SnapshotMetadata snapshotMetadata) {
        // Waits for any pending close, opens the snapshot, resolves conflicts, then overwrites the
        // whole contents with gameData and commits. The listener hears the outcome of the commit,
        // or the failure of the open or the conflict resolution.
        final byte[] data = gameData.toBytes();
        // The bytes are taken before any asynchronous step, so the stored content does not change
        // if gameData is replaced while the open is pending.
        openSnapshot(snapshotMetadata)
                .continueWithTask(
                        new Continuation<DataOrConflict<Snapshot>, Task<Snapshot>>() {
                            // task.getResult() rethrows a failed open, which fails the chained
                            // task; the listener below then reports it as a failed save.
                            @Override
                            public Task<Snapshot> then(Task<DataOrConflict<Snapshot>> task) {
                                // 如果有冲突，获取有效快照
                                return resolveConflicts(GoogleSaveGame.this, task.getResult(), 0);
                            }
                        })
                .addOnCompleteListener(
                        new OnCompleteListener<Snapshot>() {
                            @Override
                            public void onComplete(Task<Snapshot> commitTask) {
                                // A failed open or conflict resolution is a failed save.
                                if (!commitTask.isSuccessful()) {
                                    if (null!=gameDataListener){
                                        gameDataListener.onGameSaveResult(false,"Snapshot failure msg："+commitTask.getException());
                                    }
                                    return;
                                }
                                Snapshot snapshot = commitTask.getResult();

                                // A null snapshot ends the save here without calling the listener.
                                if (snapshot == null) {
                                    return;
                                }

                                // 写入快照
                                Log.d(
                                        "Writing data to snapshot: "
                                                + snapshot.getMetadata().getUniqueName());

                                SnapshotContents snapshotContents = snapshot.getSnapshotContents();
                                // The stored bytes are replaced by the full gameData as it was
                                // when the save was asked for; a load that ends meanwhile
                                // replaces gameData.
                                snapshotContents.writeBytes(data);

                                // 保存快照
                                SnapshotMetadataChange metadataChange =
                                        new SnapshotMetadataChange.Builder()
                                                .setDescription(
                                                        "Modified data at: " + Calendar.getInstance().getTime())
                                                .build();
                                // The commit records a description holding the current time;
                                // success and failure are both reported to the listener.
                                SnapshotCoordinator.getInstance().commitAndClose(snapshotsClient, snapshot, metadataChange)
                                        .addOnCompleteListener(
                                                new OnCompleteListener<SnapshotMetadata>() {
                                                    @Override
                                                    public void onComplete(Task<SnapshotMetadata> task) {
                                                        if (task.isSuccessful()) {
                                                            Log.i("Snapshot saved!");
                                                            if (null!=gameDataListener){
                                                                gameDataListener.onGameSaveResult(true,"Snapshot saved!");
                                                            }

                                                        } else {
                                                            if (null!=gameDataListener){
                                                                gameDataListener.onGameSaveResult(false,"Snapshot failure msg："+task.getException());
                                                            }
                                                            // On failure the listener is told first, then a
                                                            // toast and a log show the exception.
                                                            showError(GoogleSaveGame.this, task.getException(), ResourceUtils.getString(activity, "R.string.write_snapshot_error") + " code:" + task.getException());
                                                            Log.e("Error while writing snapshot: " + task.getException());
                                                        }
                                                    }
                                                });
                            }
                        });
    }

    /**
     * Replaces any earlier listener; passing null turns off result callbacks.
     */
    public void setGameDataListener(IChannelListener gameDataListener) {
        this.gameDataListener = gameDataListener;
    }

    /**
     * A null or empty msg saves nothing and calls no listener. Otherwise gameData is replaced and
     * written to currentSaveName.
     */
    public void saveSnapshotData(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            gameData = new GameData(msg);
            saveSnapshot(null);

        }

    }

    // 读取快照
    public void loadSnapshotData() {
        // Loads currentSaveName, because null metadata makes openSnapshot open by name.
        loadSnapshot(null);

    }

    public void loadSnapshot(final SnapshotMetadata snapshotMetadata) {

        // An existing dialog is reused. The dialog is dismissed when the load succeeds or fails.
        // onStop also dismisses it.
        if (progressDialog == null){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(ResourceUtils.getString(activity, "R.string.loading_from_cloud"));
            Log.e("Loading from cloud:"+ResourceUtils.getString(activity, "R.string.loading_from_cloud"));
        }
        // Shown on every call, including when an earlier load's dialog is still held.
        progressDialog.show();
        // 对快照内容发起请求
        Task<DataOrConflict<Snapshot>> snapshotTask = openSnapshot(snapshotMetadata);

        // As in saveSnapshot, a failed open is rethrown by getResult and reaches the failure
        // listener below.
        snapshotTask.continueWithTask(new Continuation<DataOrConflict<Snapshot>, Task<Snapshot>>() {
            @Override
            public Task<Snapshot> then(Task<DataOrConflict<Snapshot>> task) {
                // 请求成功后处理快照内容
                return resolveConflicts(GoogleSaveGame.this, task.getResult(), 0);
            }
        }).addOnSuccessListener(new OnSuccessListener<Snapshot>() {

            @Override
            public void onSuccess(Snapshot snapshot) {

                // A null snapshot reads nothing and calls no listener; the close and dialog steps
                // below still run.
                if (snapshot == null) {

                    Log.w("Conflict was not resolved automatically, waiting for user to resolve.");

                } else {
                    try {
                        // Reads all stored bytes and decodes them with the default charset; the
                        // next save writes this new gameData.
                        gameData = new GameData(snapshot.getSnapshotContents().readFully());

                        if (null != gameDataListener) {
                            gameDataListener.onGameDataResult(true, gameData.toString());
                        }
                        Log.i("Snapshot loaded.");
                    } catch (IOException e) {

                        if (null != gameDataListener) {
                            gameDataListener.onGameDataResult(false, "laod failure msg:" + e.getMessage());
                        }
                        Log.e("Error while reading snapshot contents: " + e.getMessage());
                    }
                }

                // The opened snapshot is closed without changes after every read attempt, whether
                // it succeeded or failed.
                SnapshotCoordinator.getInstance()
                        .discardAndClose(snapshotsClient, snapshot)
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception exception) {
                                        showError(GoogleSaveGame.this, exception, "There was a problem discarding the snapshot!");
                                    }
                                });

                // The dialog is dismissed only after the read and the close request have been
                // issued.
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed open or conflict resolution reads nothing; the game hears of it.
                if (null != gameDataListener) {
                    gameDataListener.onGameDataResult(false, "laod failure msg:" + e.getMessage());
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }


    // 打开快照
    public final Task<DataOrConflict<Snapshot>> openSnapshot(final SnapshotMetadata metadata) {


        // Metadata is used only when it has a unique name; otherwise the open falls back to
        // currentSaveName.
        final boolean byMetadata = metadata != null && metadata.getUniqueName() != null;

        // Opening snapshot by metadata or by name.
        final String fileName = byMetadata ? metadata.getUniqueName() : currentSaveName;

        // Only a log message; the choice of path comes from byMetadata.
        final String snapshotInfo = byMetadata ? "Opening snapshot using metadata: " + metadata : "Opening snapshot using currentSaveName: " + currentSaveName;
        Log.i(snapshotInfo);
        // Waiting for fileName to close stops this open from overlapping a commit or discard still
        // pending on the same save.
        return SnapshotCoordinator.getInstance()
                .waitForClosed(fileName)
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // This listener only shows the error. The continuation below does
                                // not inspect task, so the open is tried even if waiting failed.
                                showError(GoogleSaveGame.this, e, "There was a problem waiting for the file to close!");
                            }
                        })
                .continueWithTask(
                        new Continuation<Result, Task<DataOrConflict<Snapshot>>>() {
                            @Override
                            public Task<DataOrConflict<Snapshot> > then(
                                    Task<Result> task) {
                                Task<DataOrConflict<Snapshot> > openTask;

                                // Opening by name passes true as the last argument, which the
                                // new-save path in onActivityResult relies on to write to a fresh
                                // name.
                                openTask = byMetadata ? SnapshotCoordinator.getInstance().open(snapshotsClient,
                                                metadata) : SnapshotCoordinator.getInstance().open(snapshotsClient, fileName, true);
                                // addOnFailureListener returns the same task, so a failure still
                                // reaches the caller's chain after the toast.
                                return openTask.addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // The error text depends on whether the open was by
                                                // metadata or by name.
                                                String errorString = byMetadata ? ResourceUtils.getString(activity, "R.string.error_opening_metadata") : ResourceUtils.getString(activity, "R.string.error_opening_filename");
                                                showError(GoogleSaveGame.this, e, errorString);
                                            }
                                        });
                            }
                        });
    }


    /**
     * Returns a task that yields a snapshot with no conflict. In each conflict the copy with the
     * newer last-modified time wins. For example, 1000 against 2000 keeps the conflicting copy,
     * and a tie keeps snapshot. Each resolution may itself report a new conflict, so the method
     * calls itself with attempt + 1. Attempts 0 through 10 each resolve once; after the resolution
     * made at attempt 10, the task fails with "Could not resolve snapshot conflicts".
     */
    public static Task<Snapshot> resolveConflicts(final GoogleSaveGame gameSave, DataOrConflict<Snapshot> result, final int attempt) {


        Task<Snapshot> snapshotTask;
        if (!result.isConflict()) {
            // 没有冲突，获取快照数据
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            // Data already available is wrapped in a completed task, so both branches return the
            // same type.
            source.setResult(result.getData());
            snapshotTask = source.getTask();
        } else {
            // 有冲突
            SnapshotConflict conflict = result.getConflict();
            Snapshot snapshot = conflict.getSnapshot();
            Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

            Snapshot resolvedSnapshot =
                    snapshot.getMetadata().getLastModifiedTimestamp()
                            < conflictSnapshot.getMetadata().getLastModifiedTimestamp()
                            ? conflictSnapshot
                            : snapshot;

            // The resolution goes through a client fetched from gameSave.activity, not through the
            // snapshotsClient field or SnapshotCoordinator.
            snapshotTask =
                    PlayGames.getSnapshotsClient(gameSave.activity)
                            .resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                            .continueWithTask(
                                    new Continuation<DataOrConflict<Snapshot>, Task<Snapshot>>() {
                                        @Override
                                        public Task<Snapshot> then(
                                                Task<DataOrConflict<Snapshot>> task)
                                                throws Exception {
                                            if (attempt >= 10) {
                                                throw new Exception("Could not resolve snapshot conflicts");
                                            }
                                            // getResult rethrows a failed resolution, so the
                                            // returned task fails and no further attempt is made.
                                            return resolveConflicts(gameSave, task.getResult(), attempt + 1);
                                        }
                                    });
        }
        return snapshotTask;
    }

    /**
     * The dialog has one neutral button; tapping it calls gs.startSignInIntent, so gs must be
     * non-null and activity must be set.
     */
    public void showSigninMsg(final GoogleSign gs) {
        // Informs the user that this will not work until the sign-in service is connected.
        new AlertDialog.Builder(activity)
                .setMessage(ResourceUtils.getString(activity, "R.string.please_sign_in"))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        gs.startSignInIntent();
                    }
                }).create().show();
    }


}
