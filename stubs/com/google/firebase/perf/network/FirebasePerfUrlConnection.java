package com.google.firebase.perf.network;

/**
 * Stand-in for the performance-monitoring library's URL connection wrapper, which is not served
 * here: it records nothing and hands back the connection it is given.
 */
public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
