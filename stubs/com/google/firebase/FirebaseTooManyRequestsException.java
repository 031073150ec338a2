// Stand-in for com.google.firebase.FirebaseTooManyRequestsException from the Firebase SDK.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
