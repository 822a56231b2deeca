// Stand-in for Firebase Realtime Database, used because that library is not available here.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable copy of the data at a location (children in query order) when an event was made. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data; // LinkedHashMap, leaf, or null

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    public String getKey() {
        return ref.getKey();
    }

    /** String, Long, Double, Boolean, ArrayList (for keys "0".."n-1"), HashMap, or null. */
    public Object getValue() {
        return Mapper.plain(data);
    }

    /** The data mapped onto the class: a bean is made with its no-argument constructor and filled through setters or public fields. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.convert(data, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        return (T) Mapper.convert(data, typeIndicator.type());
    }

    public DataSnapshot child(String path) {
        Object d = data;
        for (String s : Mapper.split(path)) d = d instanceof Map ? ((Map<?, ?>) d).get(s) : null;
        return new DataSnapshot(ref.child(path), d);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet())
                out.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        }
        return out;
    }

}
