/*
 * Stand-in for Google Play services' Task, for the Firebase Cloud Messaging stand-in in stubs/:
 * the real one comes with Google Play services, which no machine here has. A task here is created
 * already completed, so a listener added to it runs at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
