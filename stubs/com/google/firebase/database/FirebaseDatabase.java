/*
 * Stand-in for Firebase's Realtime Database client and server (the Android SDK is not served): one
 * in-memory tree per process, no network. Only the members the app calls are here.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /** Null when empty; inner nodes are TreeMaps that are copied on write, never changed in place. */
    private Object root;
    private final List<Object[]> listeners = new ArrayList<>();

    /**
     * Needs no setup here, unlike Firebase, whose getInstance throws unless a FirebaseApp is
     * initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * Values are kept as the objects passed, so an Integer reads back as an Integer, unlike
     * Firebase, which returns whole numbers as Long.
     */
    synchronized void set(String[] path, Object value) {
        Object old = root;
        root = put(root, path, 0, value);
        for (Object[] l : listeners) {
            String[] at = (String[]) l[0];
            if (!Objects.equals(get(old, at), get(root, at))) {
                deliver(at, (ValueEventListener) l[1]);
            }
        }
    }

    synchronized void listen(String[] path, ValueEventListener listener, boolean once) {
        if (!once) {
            listeners.add(new Object[]{path, listener});
        }
        deliver(path, listener);
    }

    synchronized void unlisten(String[] path, ValueEventListener listener) {
        for (Object[] l : listeners) {
            if (l[1] == listener && Arrays.equals((String[]) l[0], path)) {
                listeners.remove(l);
                return;
            }
        }
    }

    /** Posts the node's present value to the main looper, as the real client calls back there. */
    private void deliver(String[] path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(path.length == 0 ? null : path[path.length - 1], get(root, path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null) {
            copy.remove(path[i]);
        } else {
            copy.put(path[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object get(Object node, String[] path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }
}
