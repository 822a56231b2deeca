// Stand-in for FirebaseUI for Realtime Database, used because that library is not available here.
package com.firebase.ui.common;

public enum ChangeEventType {
    ADDED, CHANGED, REMOVED, MOVED
}
