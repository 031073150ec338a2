// Stand-in for com.google.firebase.auth.FirebaseAuth from Firebase Auth (phone sign-in only, kept in memory).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Signs in with a code sent by PhoneAuthProvider. The real library returns a Task from
 * signInWithCredential; here the result goes to an OnSignInListener on the main thread.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public interface OnSignInListener {
        /**
         * Gets the signed-in user and a null error, or a null user and the error.
         */
        void onSignIn(FirebaseUser user, FirebaseException error);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Null when signed out.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Succeeds only with a verification id PhoneAuthProvider sent and the code sent with it. The
     * uid is derived from the phone number, so the same number always gets the same uid.
     */
    public void signInWithCredential(final PhoneAuthCredential credential, final OnSignInListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] sent = PhoneAuthProvider.sentCodes.get(credential.verificationId);
                if (sent == null || !sent[1].equals(credential.code)) {
                    listener.onSignIn(null, new FirebaseAuthInvalidCredentialsException(
                            "The sms verification code used to create the phone auth credential is invalid."));
                    return;
                }
                String phoneNumber = sent[0];
                String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString();
                currentUser = new FirebaseUser(uid, phoneNumber);
                listener.onSignIn(currentUser, null);
            }
        });
    }
}
