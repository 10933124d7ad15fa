// Stand-in for the Firebase SDK class Query, working in-process: a path with an optional
// orderByChild(..).equalTo(..) filter over the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase db;
    final String path;
    final String orderBy;
    final String equalTo;

    Query(FirebaseDatabase db, String path, String orderBy, String equalTo) {
        this.db = db;
        this.path = String.join("/", FirebaseDatabase.segments(path));
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(getRef(), db.read(this));
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    /** The data this query sees: the node at the path, or its children whose child orderBy equals equalTo. */
    Object evaluate(Object root) {
        Object node = FirebaseDatabase.get(root, FirebaseDatabase.segments(path));
        if (orderBy == null || equalTo == null) return node;
        if (!(node instanceof Map)) return null;
        Map<String, Object> result = Mapper.newMap();
        for (Map.Entry<String, Object> e : Mapper.asMap(node).entrySet()) {
            Object value = FirebaseDatabase.get(e.getValue(), FirebaseDatabase.segments(orderBy));
            // Numbers and booleans match by their text here, so "5" finds 5; in Firebase, an
            // equalTo with a String matches only string values.
            if (value != null && !(value instanceof Map) && String.valueOf(value).equals(equalTo)) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) return false;
        Query q = (Query) o;
        return db == q.db && path.equals(q.path) && Objects.equals(orderBy, q.orderBy) && Objects.equals(equalTo, q.equalTo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, orderBy, equalTo);
    }
}
