// Stands in for Firebase Realtime Database (one in-memory tree shared by the whole app) in this build.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static Object root;
    static final List<Listen> listens = new ArrayList<>();

    /** A persistent value listener and what its query saw last. */
    static final class Listen {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Listen(Query query, ValueEventListener listener, Object last) {
            this.query = query;
            this.listener = listener;
            this.last = last;
        }
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    /** For tests only: forgets all data and all persistent listeners. */
    public static synchronized void resetForTest() {
        root = null;
        listens.clear();
    }

    static synchronized Object read(String path) {
        return Mapper.copy(Mapper.at(root, path));
    }

    /** Writes tree values at absolute paths, then tells each persistent listener whose view changed. */
    static synchronized void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) root = put(root, Mapper.segs(e.getKey()), 0, e.getValue());
        for (Listen l : new ArrayList<>(listens)) {
            Object now = l.query.read();
            if (!Objects.equals(l.last, now)) {
                l.last = now;
                l.query.deliver(l.listener, now, l);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        if (!(node instanceof Map) && value == null) return node;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(Mapper.KEYS);
        Object child = put(m.get(segs[i]), segs, i + 1, value);
        if (child == null) m.remove(segs[i]);
        else m.put(segs[i], child);
        return m.isEmpty() ? null : m;
    }
}
