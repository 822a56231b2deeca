// Stand-in for Firebase Realtime Database, used because that library is not available here.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** One location of the in-memory tree. */
public class DatabaseReference extends Query {
    private static final String DIGITS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastTime, counter;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, Collections.unmodifiableList(path), null, null, null, 0);
    }

    /** The location at a relative path ("a/b/c" is allowed). */
    public DatabaseReference child(String pathString) {
        // Keys are not checked; Firebase throws for paths with . # $ [ or ].
        List<String> p = new ArrayList<>(path);
        p.addAll(Mapper.split(pathString));
        return new DatabaseReference(db, p);
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        long t, n;
        synchronized (DatabaseReference.class) {
            lastTime = t = Math.max(lastTime, System.currentTimeMillis());
            n = ++counter;
        }
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) key.append(DIGITS.charAt((int) (t >>> (6 * i)) & 63));
        // The last 12 characters count pushes in this process; Firebase fills them randomly.
        for (int i = 11; i >= 0; i--) key.append(DIGITS.charAt((int) (n >>> (6 * i)) & 63));
        return child(key.toString());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes the value here (null removes); see the class notes of FirebaseDatabase for the conversion. */
    public Task<Void> setValue(Object value) {
        db.write(path, Collections.singletonMap("", value));
        return new Task<>(null, null);
    }

    /** The priority is ignored. */
    public Task<Void> setValue(Object value, Object priority) {
        return setValue(value);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value, listener);
    }

    /** Writes each entry; keys are paths relative to this location. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        db.write(path, update);
        return new Task<>(null, null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public String toString() {
        return "https://stand-in.firebaseio.local/" + String.join("/", path);
    }
}
