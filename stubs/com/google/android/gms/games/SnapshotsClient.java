/*
 * Stand-in for Play Games Services v2 (not served here): snapshots are kept by name for the
 * process; opening a missing one without createIfNotFound fails, and opening one that is still
 * open (not yet committed or discarded) reports a conflict.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotsClient {
    /**
     * Snapshots live in memory for the process only, whereas Play Games saves them to the player's
     * cloud storage.
     */
    private static final Map<String, byte[]> saved = new HashMap<>();
    private static final Set<String> opened = new HashSet<>();

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            if (isConflict())
                throw new IllegalStateException("conflict");
            return data;
        }

        public boolean isConflict() {
            return data == null;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        synchronized (saved) {
            byte[] data = saved.get(fileName);
            if (data == null && !createIfNotFound)
                return Tasks.forException(new FileNotFoundException("no snapshot " + fileName));
            if (!opened.add(fileName))
                return Tasks.forResult(new DataOrConflict<>(null));
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(fileName, data == null ? new byte[0] : data)));
        }
    }

    /**
     * Ignores metadataChange, whereas Play Games applies its description, played time and cover
     * image.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        try {
            byte[] data = snapshot.getSnapshotContents().readFully();
            synchronized (saved) {
                saved.put(snapshot.getMetadata().getUniqueName(), data);
                opened.remove(snapshot.getMetadata().getUniqueName());
            }
            return Tasks.forResult(snapshot.getMetadata());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (saved) {
            opened.remove(snapshot.getMetadata().getUniqueName());
        }
        return Tasks.forResult(null);
    }
}
