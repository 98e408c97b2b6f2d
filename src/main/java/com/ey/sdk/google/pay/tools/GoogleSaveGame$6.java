package com.ey.sdk.google.pay.tools;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

class GoogleSaveGame$6 implements Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>> {
    public final int attempt;
    public final GoogleSaveGame owner;

    public GoogleSaveGame$6(GoogleSaveGame owner, int attempt) {
        this.owner = owner;
        this.attempt = attempt;
    }

    @Override
    public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
        // attempt counts resolutions already made. At 10 this throws instead of recursing, which
        // caps the work at 11 resolveConflict calls even if the last one succeeded.
        if (attempt >= 10) {
            throw new Exception("Could not resolve snapshot conflicts");
        } else {
            return GoogleSaveGame.resolveConflicts(this.owner, task.getResult(), attempt + 1);
        }
    }
}
