// Stand-in for Firebase Realtime Database, used because that library is not available here.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A read of one location, optionally ordered by a child, bounded and limited. Immutable. */
public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy; // child path, or null for key order
    private final String start, end; // null when not set
    private final int limit; // limitToLast, 0 when not set

    Query(FirebaseDatabase db, List<String> path, String orderBy, String start, String end, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    /**
     * A second orderBy call replaces the first here; Firebase throws IllegalArgumentException
     * instead.
     */
    public Query orderByChild(String childPath) {
        return new Query(db, path, childPath, start, end, limit);
    }

    public Query startAt(String value) {
        return new Query(db, path, orderBy, value, end, limit);
    }

    public Query endAt(String value) {
        return new Query(db, path, orderBy, start, value, limit);
    }

    /**
     * Here a count of zero or less means no limit; Firebase throws IllegalArgumentException for
     * it.
     */
    public Query limitToLast(int count) {
        return new Query(db, path, orderBy, start, end, count);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /** Nothing to keep in sync: the tree is local. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, null, listener, false);
        return listener;
    }

    /** Removes this listener from every query at this location. */
    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(path, listener);
    }

    /** The node seen through this query, as an ordered copy (LinkedHashMap in query order, a leaf, or null). */
    Object select(Object node) {
        if (!(node instanceof Map)) return node;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> es = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy != null) {
            es.sort((x, y) -> {
                int c = Mapper.compareValues(sortValue(x), sortValue(y));
                return c != 0 ? c : Mapper.KEYS.compare(x.getKey(), y.getKey());
            });
        }
        if (start != null || end != null) {
            es.removeIf(e -> start != null && Mapper.compareValues(sortValue(e), start) < 0
                    || end != null && Mapper.compareValues(sortValue(e), end) > 0);
        }
        if (limit > 0 && es.size() > limit) es = es.subList(es.size() - limit, es.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : es) out.put(e.getKey(), copy(e.getValue()));
        return out.isEmpty() ? null : out;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        if (orderBy == null) return e.getKey();
        Object v = e.getValue();
        for (String s : Mapper.split(orderBy)) v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        return v;
    }

    /** Deep copy, children in key order. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }
}
