// Stand-in for com.google.firebase.auth.PhoneAuthCredential from Firebase Auth.
package com.google.firebase.auth;

/**
 * A verification id and the code typed for it. Nothing is checked here; FirebaseAuth checks them at
 * sign-in.
 */
public class PhoneAuthCredential {

    final String verificationId;
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
