package app.queue;

/**
 * Simple interface for queue with basic operations.
 *
 * @param <T> the value type
 */
public interface SimpleQueue<T> {
    /**
     * Enqueue a single value.
     *
     * @param value the value to enqueue
     * @return true if successful
     */
    boolean offer(T value);
    
    /**
     * Dequeue a value or return null if empty.
     *
     * @return the value or null if empty
     */
    T poll();
    
    /**
     * Returns true if the queue is empty.
     * @return true if the queue is empty.
     */
    boolean isEmpty();
    
    /**
     * Clears the queue.
     */
    void clear();
}
