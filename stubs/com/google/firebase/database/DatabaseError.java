// Stand-in for the Firebase Realtime Database: the in-memory tree never fails, so no error is made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
