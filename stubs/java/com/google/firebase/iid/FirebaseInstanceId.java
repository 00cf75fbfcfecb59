/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase's push token needs Google's
 * servers, which are not reachable here). The token is a setting: the system property
 * "firebase.iid.token" (set by a test or the start command); without it there is no token and
 * getToken returns null, as Firebase does before a token has been issued.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    /** System property holding the push token this device was issued. */
    public static final String TOKEN_PROPERTY = "firebase.iid.token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        String token = System.getProperty(TOKEN_PROPERTY);
        return token == null || token.isEmpty() ? null : token;
    }
}
