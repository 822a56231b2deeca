// Stand-in for Firebase Realtime Database, used because that library is not available here.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclass it anonymously to name a generic target type for DataSnapshot.getValue. */
public abstract class GenericTypeIndicator<T> {
    Type type() {
        Type s = getClass().getGenericSuperclass();
        return s instanceof ParameterizedType ? ((ParameterizedType) s).getActualTypeArguments()[0] : Object.class;
    }
}
