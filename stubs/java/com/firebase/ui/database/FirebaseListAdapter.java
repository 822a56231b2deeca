// Stand-in for FirebaseUI for Realtime Database, used because that library is not available here.
package com.firebase.ui.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.firebase.ui.common.ChangeEventType;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.List;

/** A list adapter over the children of a query, kept in query order while listening. */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {
    private final FirebaseListOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private boolean listening;

    private final ChildEventListener listener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            int i = indexAfter(previousChildName);
            snapshots.add(i, snapshot);
            FirebaseListAdapter.this.onChildChanged(ChangeEventType.ADDED, snapshot, i, -1);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            int i = indexOf(snapshot.getKey());
            // An unknown key is skipped here, and in onChildRemoved and onChildMoved too;
            // FirebaseUI throws IllegalArgumentException instead.
            if (i < 0) return;
            snapshots.set(i, snapshot);
            FirebaseListAdapter.this.onChildChanged(ChangeEventType.CHANGED, snapshot, i, -1);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            int i = indexOf(snapshot.getKey());
            if (i < 0) return;
            snapshots.remove(i);
            FirebaseListAdapter.this.onChildChanged(ChangeEventType.REMOVED, snapshot, -1, i);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            int old = indexOf(snapshot.getKey());
            if (old < 0) return;
            snapshots.remove(old);
            int i = indexAfter(previousChildName);
            snapshots.add(i, snapshot);
            FirebaseListAdapter.this.onChildChanged(ChangeEventType.MOVED, snapshot, i, old);
        }

        // Errors are dropped here; FirebaseUI hands them to the adapter's onError.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseListAdapter(FirebaseListOptions<T> options) {
        this.options = options;
    }

    private int indexOf(String key) {
        for (int i = 0; i < snapshots.size(); i++) if (snapshots.get(i).getKey().equals(key)) return i;
        return -1;
    }

    private int indexAfter(String previousChildName) {
        return previousChildName == null ? 0 : indexOf(previousChildName) + 1;
    }

    /** Attaches the child listener; events arrive on the main looper. */
    public void startListening() {
        if (listening) return;
        listening = true;
        options.query.addChildEventListener(listener);
    }

    /** Detaches the listener and empties the list. */
    public void stopListening() {
        options.query.removeEventListener(listener);
        listening = false;
        snapshots.clear();
        notifyDataSetChanged();
    }

    /** Called after each change to the list; this one only calls notifyDataSetChanged(). */
    public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return snapshots.size();
    }

    @Override
    public T getItem(int position) {
        return snapshots.get(position).getValue(options.modelClass);
    }

    @Override
    public long getItemId(int position) {
        return snapshots.get(position).getKey().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(options.layout, parent, false);
        populateView(view, getItem(position), position);
        return view;
    }

    protected abstract void populateView(View v, T model, int position);
}
