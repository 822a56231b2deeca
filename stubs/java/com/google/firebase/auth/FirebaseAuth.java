// Stand-in for Firebase Auth, used because that library is not available here.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

/** A local sign-in: anonymous users only, with a random 28-character uid. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    /**
     * Memory only, so a restart gives a new uid; Firebase persists the user.
     */
    private volatile FirebaseUser user;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null until signInAnonymously() was called. */
    public FirebaseUser getCurrentUser() {
        return user;
    }

    /** Signs in a new anonymous user (keeps the current one if already signed in); the task has already succeeded. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (user == null) {
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) uid.append(CHARS.charAt(random.nextInt(CHARS.length())));
            user = new FirebaseUser(uid.toString());
        }
        FirebaseUser signedIn = user;
        return new Task<>(() -> signedIn, null);
    }
}
