// Stands in for Firebase Realtime Database (a place in the in-memory tree, and writes) in this build.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastTime;

    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    /** Last path segment; null at the root. */
    public String getKey() {
        return key();
    }

    /** A child with a new unique key: 8 characters of time, then 12 random ones, so keys sort by creation. */
    public DatabaseReference push() {
        return child(pushKey());
    }

    private static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastTime;
        lastTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (lastRandom[i] == 63) lastRandom[i--] = 0;
            lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    /** Replaces the data here; null removes it. */
    public Task<Void> setValue(Object value) {
        return updateChildren(Collections.singletonMap("", value));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Replaces each child path given (relative to here) at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> absolute = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) absolute.put(path + "/" + e.getKey(), Mapper.toTree(e.getValue()));
        FirebaseDatabase.write(absolute);
        return Tasks.forResult(null);
    }
}
