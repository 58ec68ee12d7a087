/*
 * Holds one long sequence value that threads can share.
 */
package app.sequence;

public class SequenceHolder {
    /**
     * Volatile makes writes visible across threads, but increments aren't atomic.
     */
    public volatile long sequenceNumber;

    public SequenceHolder(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
