package app.queue;

/**
 * A SimpleQueue that redeclares poll().
 *
 * @param <T> the value type
 */
public interface PollableQueue<T> extends SimpleQueue<T> {
    
    /**
     * Same contract as SimpleQueue.poll: returns null when empty.
     */
    @Override
    T poll();
}
