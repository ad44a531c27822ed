package com.google.firebase.iid;

/**
 * Stand-in for the Firebase instance id result: the token of this app instance.
 */
public interface InstanceIdResult {

    String getToken();
}
