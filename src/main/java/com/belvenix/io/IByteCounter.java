package com.belvenix.io;

/**
 * Counts the bytes that pass through a stream.
 */
public interface IByteCounter {
    /**
     * Takes a long so that totals past the int range can be counted.
     */
    void incrementBy(long bytes);
}
