// Stand-in for the Firebase Realtime Database: the value of one node at the time of an event.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    // A node of the tree: Map in key order, String, Number or Boolean; null when missing.
    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    /**
     * The children in key order; empty when the node is missing or not a map.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Object child : ((Map<?, ?>) node).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    /**
     * The node made into valueType (no-arg constructor, then setters or fields), or null when the
     * node is missing.
     */
    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : FirebaseDatabase.READER.convertValue(plain(node), valueType);
    }

    // Maps whose keys are the indexes of a mostly filled list become lists again, as in Firebase.
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            if (!FirebaseDatabase.isIndex((String) key)) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, Integer.parseInt((String) key));
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(plain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<Object, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(entry.getKey(), plain(entry.getValue()));
        }
        return copy;
    }
}
