// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): carries an object (the context) to zzcb's delegate factories.
package com.google.android.gms.dynamic;

public final class ObjectWrapper<T> {

    private final T object;

    private ObjectWrapper(T object) {
        this.object = object;
    }

    public static <T> ObjectWrapper<T> wrap(T object) {
        return new ObjectWrapper<>(object);
    }

    /**
     * The library's unwrap is static and takes an IObjectWrapper.
     */
    public T unwrap() {
        return object;
    }
}
