// Stand-in for Firebase Realtime Database, used because that library is not available here.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One process-wide in-memory tree (nested maps; leaves String, Long, Double, Boolean).
 * Written objects: maps recurse, lists and arrays become maps keyed "0","1",..., other objects
 * give their public getters (getX/isX -> "x") and public fields, minus those marked @Exclude;
 * ServerValue.TIMESTAMP becomes the write time. Listener callbacks are posted to the Android
 * main looper (run inline when there is none, as on a plain JVM).
 */
public class FirebaseDatabase {
    /**
     * The tree lives only in this process's memory, is shared by every caller and is gone when the
     * process ends, unlike Firebase, which stores data on a server and syncs it to other clients.
     */
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Object tree = new Object(); // lock for root and regs
    private Object root;
    private final List<Reg> regs = new ArrayList<>();

    private static final class Reg {
        final Query q;
        final ValueEventListener v;
        final ChildEventListener c;
        Object last;
        volatile boolean on = true;

        Reg(Query q, ValueEventListener v, ChildEventListener c) {
            this.q = q;
            this.v = v;
            this.c = c;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) r.run();
        else new Handler(main).post(r);
    }

    private Object get(List<String> path) {
        Object n = root;
        for (String s : path) n = n instanceof Map ? ((Map<?, ?>) n).get(s) : null;
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>(Mapper.KEYS);
        Object c = put(m.get(path.get(i)), path, i + 1, value);
        if (c == null) m.remove(path.get(i));
        else m.put(path.get(i), c);
        return m.isEmpty() ? null : m;
    }

    void write(List<String> base, Map<String, Object> update) {
        List<Runnable> out = new ArrayList<>();
        synchronized (tree) {
            long now = System.currentTimeMillis();
            Map<List<String>, Object> norm = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : update.entrySet()) {
                List<String> p = new ArrayList<>(base);
                p.addAll(Mapper.split(e.getKey()));
                norm.put(p, Mapper.write(e.getValue(), now));
            }
            for (Map.Entry<List<String>, Object> e : norm.entrySet()) root = put(root, e.getKey(), 0, e.getValue());
            for (Reg r : regs) {
                if (!affected(r.q.path, norm.keySet())) continue;
                Object cur = r.q.select(get(r.q.path));
                if (r.v == null) diff(r, r.last, cur, out);
                else if (!same(r.last, cur)) out.add(valueEvent(r, cur));
                r.last = cur;
            }
        }
        out.forEach(FirebaseDatabase::post);
    }

    void listen(Query q, ValueEventListener v, ChildEventListener c, boolean once) {
        List<Runnable> out = new ArrayList<>();
        synchronized (tree) {
            Reg r = new Reg(q, v, c);
            r.last = q.select(get(q.path));
            if (v != null) out.add(valueEvent(r, r.last));
            else diff(r, null, r.last, out);
            if (!once) regs.add(r);
        }
        out.forEach(FirebaseDatabase::post);
    }

    void unlisten(List<String> path, Object listener) {
        synchronized (tree) {
            regs.removeIf(r -> {
                boolean hit = (r.v == listener || r.c == listener) && r.q.path.equals(path);
                if (hit) r.on = false;
                return hit;
            });
        }
    }

    private static boolean affected(List<String> p, Collection<List<String>> written) {
        for (List<String> w : written) {
            int n = Math.min(p.size(), w.size());
            if (p.subList(0, n).equals(w.subList(0, n))) return true;
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (!Objects.equals(a, b)) return false;
        return !(a instanceof Map) || new ArrayList<>(((Map<?, ?>) a).keySet()).equals(new ArrayList<>(((Map<?, ?>) b).keySet()));
    }

    private static Runnable valueEvent(Reg r, Object data) {
        DataSnapshot s = new DataSnapshot(r.q.getRef(), data);
        return () -> {
            if (r.on) r.v.onDataChange(s);
        };
    }

    /** Child events that turn the old ordered children into the new ones, applied in order. */
    @SuppressWarnings("unchecked")
    private static void diff(Reg r, Object old, Object cur, List<Runnable> out) {
        Map<String, Object> a = old instanceof Map ? (Map<String, Object>) old : Collections.emptyMap();
        Map<String, Object> b = cur instanceof Map ? (Map<String, Object>) cur : Collections.emptyMap();
        DatabaseReference ref = r.q.getRef();
        ChildEventListener l = r.c;
        List<String> order = new ArrayList<>(a.keySet());
        for (Map.Entry<String, Object> e : a.entrySet()) {
            if (b.containsKey(e.getKey())) continue;
            order.remove(e.getKey());
            DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            out.add(() -> {
                if (r.on) l.onChildRemoved(s);
            });
        }
        String prev = null;
        int i = 0;
        for (Map.Entry<String, Object> e : b.entrySet()) {
            String k = e.getKey(), p = prev;
            DataSnapshot s = new DataSnapshot(ref.child(k), e.getValue());
            int at = order.indexOf(k);
            if (at < 0) {
                order.add(i, k);
                out.add(() -> {
                    if (r.on) l.onChildAdded(s, p);
                });
            } else {
                if (!Objects.equals(a.get(k), e.getValue())) out.add(() -> {
                    if (r.on) l.onChildChanged(s, p);
                });
                if (at != i) {
                    order.remove(at);
                    order.add(i, k);
                    out.add(() -> {
                        if (r.on) l.onChildMoved(s, p);
                    });
                }
            }
            prev = k;
            i++;
        }
    }
}
