// Stand-in for the unpublished framework library's interface of the same name.
package com.lanretro.lib.queue;

/**
 * Takes the items a module puts out.
 */
public interface Sink<T> {

    void put(T item) throws InterruptedException;
}
