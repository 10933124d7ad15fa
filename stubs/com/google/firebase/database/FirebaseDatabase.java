// Stand-in for the Firebase SDK class FirebaseDatabase, working in-process: one JSON tree held in
// memory (seeded from backend.Seed), value listeners called back on the Android main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Root of the tree: nested maps (never changed once placed; writes copy the path) and leaves. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Runnable> disconnectWrites = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            instance.root = seed();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** The connection ends: the writes queued through onDisconnect() run now, once. */
    public void goOffline() {
        List<Runnable> writes;
        synchronized (this) {
            writes = new ArrayList<>(disconnectWrites);
            disconnectWrites.clear();
        }
        for (Runnable write : writes) write.run();
    }

    /** Stand-in only: puts the tree back to the seed data and drops listeners and queued writes. */
    public static void reset() {
        FirebaseDatabase db = getInstance();
        synchronized (db) {
            for (Registration r : db.registrations) r.active = false;
            db.registrations.clear();
            db.disconnectWrites.clear();
            db.root = seed();
        }
    }

    private static Object seed() {
        return Mapper.fromJson(backend.Seed.section("database"));
    }

    // ---- used by the other classes of the stand-in ----

    static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) list.add(s);
        return list;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized Object read(Query query) {
        return query.evaluate(root);
    }

    synchronized void write(String path, Object value) {
        root = put(root, segments(path), 0, value);
        for (Registration r : registrations) {
            if (related(r.query.path, path)) r.update(root);
        }
    }

    synchronized void onDisconnect(Runnable write) {
        disconnectWrites.add(write);
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        r.deliver(query.evaluate(root));
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.query.equals(query) && r.listener.equals(listener)) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Copies the maps along the path, so snapshots already handed out keep their data. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = Mapper.newMap();
        if (node instanceof Map) map.putAll(Mapper.asMap(node));
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** A write at one path changes what is seen at the other. */
    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        volatile boolean active = true;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void update(Object root) {
            Object now = query.evaluate(root);
            if (!Objects.equals(now, last)) deliver(now);
        }

        void deliver(Object value) {
            last = value;
            DataSnapshot snapshot = new DataSnapshot(query.getRef(), value);
            post(() -> {
                if (active) listener.onDataChange(snapshot);
            });
        }
    }
}
