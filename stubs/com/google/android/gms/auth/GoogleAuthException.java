// Stand-in for Google Play services' GoogleAuthException (Play services can't be had here): a
// token could not be had for the account.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
