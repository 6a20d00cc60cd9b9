/*
 * Stand-in for Google Play services' OnCompleteListener, for the Firebase Cloud Messaging
 * stand-in in stubs/.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
