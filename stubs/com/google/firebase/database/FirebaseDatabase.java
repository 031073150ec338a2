// Stand-in for the Firebase Realtime Database: one in-memory tree of values per process, empty at start.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    // Objects are written through their public getters, is-getters and public fields.
    static final ObjectMapper WRITER = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .build();

    // Objects are read back through their no-arg constructor, then setters or fields of any visibility.
    static final ObjectMapper READER = JsonMapper.builder()
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .build();

    // Firebase key order: list indexes by number first, then the other keys as strings.
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            if (isIndex(a) && isIndex(b)) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
            if (isIndex(a) != isIndex(b)) return isIndex(a) ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    // Maps are TreeMaps in key order and are never changed once in the tree, so a snapshot can
    // keep any node. A write copies the maps along its path.
    private static Object root;
    private static final List<String> livePaths = new ArrayList<>();
    private static final List<ValueEventListener> liveListeners = new ArrayList<>();
    private static long lastPushId;
    private static Object process;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    static boolean isIndex(String key) {
        return key.matches("0|[1-9][0-9]{0,8}");
    }

    static synchronized String nextPushKey() {
        return String.format(Locale.US, "-%019d", ++lastPushId);
    }

    // The tree and its listeners live as long as the process's application; under Robolectric each
    // test has a new one, so each starts empty.
    private static void checkProcess() {
        if (process != ActivityThread.currentApplication()) {
            process = ActivityThread.currentApplication();
            root = null;
            livePaths.clear();
            liveListeners.clear();
        }
    }

    static synchronized void listen(String path, ValueEventListener listener, boolean once) {
        checkProcess();
        if (!once) {
            livePaths.add(path);
            liveListeners.add(listener);
        }
        post(listener, read(path), once);
    }

    static synchronized void unlisten(String path, ValueEventListener listener) {
        checkProcess();
        for (int i = livePaths.size() - 1; i >= 0; i--) {
            if (livePaths.get(i).equals(path) && liveListeners.get(i) == listener) {
                livePaths.remove(i);
                liveListeners.remove(i);
            }
        }
    }

    private static synchronized boolean isLive(ValueEventListener listener) {
        return liveListeners.contains(listener);
    }

    /**
     * Replaces the node at path; every live listener whose node changed gets the new value.
     */
    static synchronized void write(String path, Object value) {
        checkProcess();
        Object[] before = new Object[livePaths.size()];
        for (int i = 0; i < before.length; i++) {
            before[i] = read(livePaths.get(i));
        }
        root = replace(root, segments(path), 0, plain(WRITER.convertValue(value, Object.class)));
        for (int i = 0; i < before.length; i++) {
            Object after = read(livePaths.get(i));
            if (!Objects.equals(before[i], after)) post(liveListeners.get(i), after, false);
        }
    }

    private static Object read(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static Object replace(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = replace(map.get(segments[index]), segments, index + 1, value);
        if (child == null) map.remove(segments[index]);
        else map.put(segments[index], child);
        return map.isEmpty() ? null : map;
    }

    // Stored as Firebase stores it: maps in key order, lists as maps keyed by index, no nulls and
    // no empty maps.
    private static Object plain(Object value) {
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = plain(entry.getValue());
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = plain(list.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
        } else {
            return value;
        }
        return map.isEmpty() ? null : map;
    }

    // A live listener removed before the call runs is not called.
    private static void post(final ValueEventListener listener, final Object node, final boolean once) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (once || isLive(listener)) listener.onDataChange(new DataSnapshot(node));
            }
        });
    }
}
