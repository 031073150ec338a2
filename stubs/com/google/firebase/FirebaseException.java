// Stand-in for com.google.firebase.FirebaseException from the Firebase SDK.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
