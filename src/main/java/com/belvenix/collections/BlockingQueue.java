package com.belvenix.collections;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A queue whose remove waits for an element.
 */
public class BlockingQueue {

    private final LinkedBlockingQueue queue = new LinkedBlockingQueue();

    public void add(Object element) {
        // The queue is unbounded, so add never waits; a null element throws NullPointerException.
        queue.add(element);
    }

    // waits up to timeout milliseconds; null when nothing arrived in time
    public Object remove(long timeout) throws InterruptedException {
        return queue.poll(timeout, TimeUnit.MILLISECONDS);
    }
}
