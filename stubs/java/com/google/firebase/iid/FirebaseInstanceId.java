package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID (the app calls it by decompiler names): with no Firebase project
 * to register with, this install has no token yet, so getToken gives null, as the real one does
 * before registration ends.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
