// Stand-in for Play Games saved games. Each snapshot is kept under the app's files, in
// snapshots/<name>/contents (its last-modified time is the snapshot's) and
// snapshots/<name>/description. Every call completes at once, except resolveConflict: a
// resolution is a round trip to the server, so it answers later, on the main looper. The picker
// is an Intent with the action ACTION_SELECT_SNAPSHOT for the activity to start for a result. A
// test may force the next open (a conflict resolution opens again) to answer a conflict between
// the stored version and another one; resolveConflict stores the chosen version.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_METADATA = "snapshot_metadata";
    public static final String EXTRA_SNAPSHOT_NEW = "snapshot_new";
    static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.stand_in.SELECT_SNAPSHOT";
    static final int NOT_FOUND = 404;

    private static byte[] conflictContents;
    private static long conflictModified;
    private static int conflictCount;
    // conflict id -> snapshot name, until resolved
    private static final Map<String, String> conflicts = new HashMap<>();

    private final File root;

    SnapshotsClient(Context context) {
        root = new File(context.getFilesDir(), "snapshots");
    }

    /** Test hook: the next open answers a conflict with a version holding these bytes and time. */
    public static synchronized void forceConflictOnNextOpen(byte[] contents, long lastModified) {
        conflictContents = contents;
        conflictModified = lastModified;
    }

    /** Test hook: drops a forced conflict and the conflicts not yet resolved. */
    public static synchronized void reset() {
        conflictContents = null;
        conflicts.clear();
    }

    public Task<DataOrConflict<Snapshot>> open(final String fileName, final boolean createIfNotFound) {
        return complete(() -> load(fileName, createIfNotFound));
    }

    public Task<DataOrConflict<Snapshot>> open(final SnapshotMetadata metadata) {
        return complete(() -> load(metadata.getUniqueName(), false));
    }

    public Task<SnapshotMetadata> commitAndClose(final Snapshot snapshot, final SnapshotMetadataChange change) {
        return complete(() -> {
            String name = snapshot.getMetadata().getUniqueName();
            store(name, snapshot.getSnapshotContents().readFully(), change.getDescription());
            return new SnapshotMetadata(name, new File(new File(root, name), "contents").lastModified());
        });
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        // Changes live only in the open snapshot's contents, so there is nothing to undo.
        return complete(() -> null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(final String conflictId, final Snapshot snapshot) {
        final TaskCompletionSource<DataOrConflict<Snapshot>> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> complete(() -> {
            String name;
            synchronized (SnapshotsClient.class) {
                name = conflicts.remove(conflictId);
            }
            if (name == null) {
                throw new ApiException(NOT_FOUND, "No conflict " + conflictId);
            }
            store(name, snapshot.getSnapshotContents().readFully(), null);
            return load(name, false);
        }, source));
        return source.getTask();
    }

    public Task<Intent> getSelectSnapshotIntent(final String title, final boolean allowAddButton,
                                                final boolean allowDelete, final int maxSnapshots) {
        return complete(() -> new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    private DataOrConflict<Snapshot> load(String name, boolean createIfNotFound) throws Exception {
        File contents = new File(new File(root, name), "contents");
        if (!contents.exists()) {
            if (!createIfNotFound) {
                throw new ApiException(NOT_FOUND, "No snapshot named " + name);
            }
            store(name, new byte[0], null);
        }
        Snapshot stored = new Snapshot(new SnapshotMetadata(name, contents.lastModified()),
                new SnapshotContents(Files.readAllBytes(contents.toPath())));
        byte[] other;
        long otherModified;
        String conflictId;
        synchronized (SnapshotsClient.class) {
            if (conflictContents == null) {
                return new DataOrConflict<>(stored, null);
            }
            other = conflictContents;
            otherModified = conflictModified;
            conflictContents = null;
            conflictId = "conflict-" + (++conflictCount);
            conflicts.put(conflictId, name);
        }
        Snapshot conflicting = new Snapshot(new SnapshotMetadata(name, otherModified), new SnapshotContents(other));
        return new DataOrConflict<>(null, new SnapshotConflict(conflictId, stored, conflicting));
    }

    private void store(String name, byte[] data, String description) throws IOException {
        File dir = new File(root, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        Files.write(new File(dir, "contents").toPath(), data);
        if (description != null) {
            Files.write(new File(dir, "description").toPath(), description.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static <T> Task<T> complete(Callable<T> work) {
        return complete(work, new TaskCompletionSource<>());
    }

    private static <T> Task<T> complete(Callable<T> work, TaskCompletionSource<T> source) {
        T result;
        try {
            result = work.call();
        } catch (Exception e) {
            source.setException(e);
            return source.getTask();
        }
        source.setResult(result);
        return source.getTask();
    }

    /** Either an opened snapshot or a conflict to resolve first. */
    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /** Two versions of one snapshot; resolveConflict with its id stores the one chosen. */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
