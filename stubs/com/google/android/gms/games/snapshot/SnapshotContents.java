// Stand-in for the contents of an open Play Games saved game: bytes held until the snapshot is
// committed.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] data;

    public SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }

    public synchronized byte[] readFully() throws IOException {
        return data.clone();
    }
}
