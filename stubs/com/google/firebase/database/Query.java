// Stands in for Firebase Realtime Database (queries and value listeners) in this build.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final String path;
    private final String orderBy, equal;

    Query(String path, String orderBy, String equal) {
        this.path = String.join("/", Mapper.segs(path));
        this.orderBy = orderBy;
        this.equal = equal;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path, equal);
    }

    /** Keeps the children whose orderByChild value, as text, equals value. */
    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(listener, read(), null);
    }

    /** Called now with the current data, then again after each write that changes what this query sees. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.Listen l = new FirebaseDatabase.Listen(this, listener, read());
        FirebaseDatabase.listens.add(l);
        deliver(listener, l.last, l);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.listens.removeIf(l -> l.listener == listener && l.query.path.equals(path));
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** What this query sees now: a copy of the node, or its matching children in query order. */
    @SuppressWarnings("unchecked")
    Object read() {
        Object node = FirebaseDatabase.read(path);
        if (orderBy == null) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (equal != null) {
            children.removeIf(e -> {
                Object v = Mapper.at(e.getValue(), orderBy);
                return v == null || v instanceof Map || !equal.equals(v.toString());
            });
        }
        children.sort(Comparator.<Map.Entry<String, Object>, Object>comparing(e -> Mapper.at(e.getValue(), orderBy), Mapper::compare)
                .thenComparing(Map.Entry::getKey, Mapper.KEYS));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    /** Posts the call to the main looper, as Firebase delivers events on the main thread. */
    void deliver(ValueEventListener listener, Object value, FirebaseDatabase.Listen listen) {
        DataSnapshot snapshot = new DataSnapshot(key(), value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listen == null || FirebaseDatabase.listens.contains(listen)) listener.onDataChange(snapshot);
        });
    }
}
