// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): told when a DeferredLifecycleHelper's delegate exists.
package com.google.android.gms.dynamic;

public interface OnDelegateCreatedListener<T> {
    void onDelegateCreated(T delegate);
}
