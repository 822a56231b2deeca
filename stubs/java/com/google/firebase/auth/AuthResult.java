// Stand-in for Firebase Auth, used because that library is not available here.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
