// Stand-in for the Firebase Realtime Database: a path into the one in-memory tree of the process.
package com.google.firebase.database;

public class DatabaseReference {

    // Segments joined by "/", without empty ones; "" is the root.
    private final String path;

    DatabaseReference(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (normalized.length() > 0) normalized.append('/');
            normalized.append(segment);
        }
        this.path = normalized.toString();
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    /**
     * A new child whose key sorts after every key pushed before it in this process.
     */
    public DatabaseReference push() {
        return child(FirebaseDatabase.nextPushKey());
    }

    /**
     * The last segment of the path, or null for the root.
     */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Replaces this node with the value stored as plain data; null removes it.
     */
    public void setValue(Object value) {
        FirebaseDatabase.write(path, value);
    }

    public void removeValue() {
        FirebaseDatabase.write(path, null);
    }

    /**
     * Called later on the main thread with the current value, and again after every write that
     * changes this node, until it is removed.
     */
    public void addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(path, listener, false);
    }

    /**
     * Ends the calls to a listener added on this path with addValueEventListener.
     */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }

    /**
     * Called once, later on the main thread, with the current value.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(path, listener, true);
    }
}
