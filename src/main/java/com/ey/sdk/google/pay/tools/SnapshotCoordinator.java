package com.ey.sdk.google.pay.tools;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each snapshot file from being opened twice. open marks the name open; commitAndClose and
 * discardAndClose (or a failed open) mark it closed again. waitForClosed answers a task that
 * completes when the name is closed. The calls themselves pass to the SnapshotsClient.
 */
public class SnapshotCoordinator {
    private static SnapshotCoordinator instance;
    /** Open names, each with the task that completes when it is closed. */
    private final Map<String, TaskCompletionSource<Result>> opened = new HashMap<>();

    public static synchronized SnapshotCoordinator getInstance() {
        if (instance == null)
            instance = new SnapshotCoordinator();
        return instance;
    }

    /**
     * A name that is not open gets an already completed task, so a caller never waits on a closed
     * name.
     */
    public synchronized Task<Result> waitForClosed(String fileName) {
        TaskCompletionSource<Result> closed = opened.get(fileName);
        if (closed == null) {
            closed = new TaskCompletionSource<>();
            closed.setResult(null);
        }
        return closed.getTask();
    }

    /**
     * The name is marked before the client is called, so a second open of the same name fails at
     * once even while the first is still running.
     */
    public Task<DataOrConflict<Snapshot>> open(SnapshotsClient client, String fileName, boolean createIfNotFound) {
        if (!setOpen(fileName)) {
            // This failure leaves the mark in place. The name stays held by the first opener until
            // it commits or discards.
            return alreadyOpen(fileName);
        }
        // Only a failed open clears the mark. A successful open keeps the name marked until
        // commitAndClose or discardAndClose.
        return closeOnFailure(fileName, client.open(fileName, createIfNotFound));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        String fileName = metadata.getUniqueName();
        if (!setOpen(fileName)) {
            return alreadyOpen(fileName);
        }
        return closeOnFailure(fileName, client.open(metadata));
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        final String fileName = snapshot.getMetadata().getUniqueName();
        // The mark is cleared when the commit completes, whether it succeeded or failed.
        return client.commitAndClose(snapshot, change).addOnCompleteListener(task -> setClosed(fileName));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        if (snapshot == null) {
            // Nothing was opened, so there is nothing to discard.
            TaskCompletionSource<Void> done = new TaskCompletionSource<>();
            done.setResult(null);
            return done.getTask();
        }
        final String fileName = snapshot.getMetadata().getUniqueName();
        return client.discardAndClose(snapshot).addOnCompleteListener(task -> setClosed(fileName));
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots);
    }

    /**
     * The check and the mark happen under one lock, so two concurrent opens of one name cannot
     * both pass.
     */
    private synchronized boolean setOpen(String fileName) {
        if (opened.containsKey(fileName)) {
            return false;
        }
        opened.put(fileName, new TaskCompletionSource<>());
        return true;
    }

    private void setClosed(String fileName) {
        TaskCompletionSource<Result> closed;
        synchronized (this) {
            // Removing under the lock hands the source to one caller only, so setResult runs once;
            // a second setResult on a TaskCompletionSource would throw. The call runs outside the
            // lock so waitForClosed listeners do not hold the monitor.
            closed = opened.remove(fileName);
        }
        if (closed != null) {
            closed.setResult(null);
        }
    }

    private Task<DataOrConflict<Snapshot>> closeOnFailure(final String fileName, Task<DataOrConflict<Snapshot>> openTask) {
        return openTask.addOnFailureListener(e -> setClosed(fileName));
    }

    private static Task<DataOrConflict<Snapshot>> alreadyOpen(String fileName) {
        TaskCompletionSource<DataOrConflict<Snapshot>> failed = new TaskCompletionSource<>();
        failed.setException(new IllegalStateException(fileName + " is already open"));
        return failed.getTask();
    }
}
