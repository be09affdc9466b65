// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): holds the delegate that a subclass creates through a(listener).
package com.google.android.gms.dynamic;

public abstract class DeferredLifecycleHelper<T> {

    private T delegate;

    /** Null until the subclass has created the delegate and told the listener. */
    public T getDelegate() {
        return delegate;
    }

    /** The create path: hands the subclass the listener that keeps its delegate. */
    public final void onCreate() {
        // Only stores the delegate; the library's helper also replays lifecycle calls queued
        // meanwhile.
        a(created -> delegate = created);
    }

    /** Creates the delegate (now or later) and passes it to the listener. */
    protected abstract void a(OnDelegateCreatedListener<T> listener);
}
