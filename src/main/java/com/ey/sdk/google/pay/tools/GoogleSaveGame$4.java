package com.ey.sdk.google.pay.tools;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Continuation run after waitForClosed. It opens by metadata, or by fileName with true as the last
 * argument, and reports failures of the open. Under continueWithTask it runs even when the wait
 * failed.
 */
class GoogleSaveGame$4 implements Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>> {
    public final boolean byMetadata;
    public final String fileName;
    public final SnapshotMetadata metadata;
    public final GoogleSaveGame owner;

    public GoogleSaveGame$4(GoogleSaveGame owner, boolean byMetadata, SnapshotMetadata metadata, String fileName) {
        this.owner = owner;
        this.byMetadata = byMetadata;
        this.metadata = metadata;
        this.fileName = fileName;
    }

    @Override
    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task) {
        Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = byMetadata ? SnapshotCoordinator.getInstance().open(this.owner.snapshotsClient, metadata) : SnapshotCoordinator.getInstance().open(this.owner.snapshotsClient, fileName, true);
        return openTask.addOnFailureListener(new GoogleSaveGame$4$1(this));
    }
}
