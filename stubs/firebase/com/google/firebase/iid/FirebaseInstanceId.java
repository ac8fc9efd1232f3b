/*
 * Stand-in for Firebase's instance id, which is not served here: it hands out one token per
 * sender and scope for the life of the process, as a registration with the push service would.
 */
package com.google.firebase.iid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Null when there is no sender to register with. */
    public synchronized String getToken(String senderId, String scope) {
        if (senderId == null || senderId.isEmpty())
            return null;
        String key = senderId + "/" + scope;
        if (!tokens.containsKey(key))
            tokens.put(key, UUID.randomUUID().toString());
        return tokens.get(key);
    }
}
