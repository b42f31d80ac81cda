/*
 * Stand-in for Play Games Services v2 (not served here): snapshots are kept by name for the
 * process; opening a missing one without createIfNotFound fails.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    private static final Map<String, byte[]> saved = new HashMap<>();

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        synchronized (saved) {
            byte[] data = saved.get(fileName);
            if (data == null && !createIfNotFound)
                return Tasks.forException(new FileNotFoundException("no snapshot " + fileName));
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(fileName, data == null ? new byte[0] : data)));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        try {
            byte[] data = snapshot.getSnapshotContents().readFully();
            synchronized (saved) {
                saved.put(snapshot.getMetadata().getUniqueName(), data);
            }
            return Tasks.forResult(snapshot.getMetadata());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
