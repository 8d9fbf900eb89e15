/*
 * Callback a view implements to receive a loaded result through next.
 */
package com.ralmedor.guwan.index;

public interface IndexInterface<T> {

    void next(T object);

}
