// Stand-in for Firebase Realtime Database, used because that library is not available here.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;
    private final String details;

    private DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    /** An error that carries a thrown exception (code -11). */
    public static DatabaseError fromException(Throwable t) {
        return new DatabaseError(-11, "Exception: " + t.getMessage(), t.getClass().getName());
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
