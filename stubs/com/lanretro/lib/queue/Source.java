// Stand-in for the unpublished framework library's interface of the same name.
package com.lanretro.lib.queue;

/**
 * Gives the items a module takes.
 */
public interface Source<T> {

    /**
     * Returns the next item, or null once the source is exhausted.
     */
    T take() throws InterruptedException;
}
