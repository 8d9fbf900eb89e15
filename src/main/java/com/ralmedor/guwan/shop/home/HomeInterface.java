/*
 * A callback that receives one value of type T through next.
 */
package com.ralmedor.guwan.shop.home;

public interface HomeInterface<T> {

    void next(T object);

}
