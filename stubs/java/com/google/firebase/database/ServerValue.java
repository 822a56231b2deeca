// Stand-in for Firebase Realtime Database, used because that library is not available here.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Placeholder replaced by the write time (epoch millis, Long) when a value holding it is written. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
