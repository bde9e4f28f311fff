package app.queue;

/**
 * Extension of the {@link SimpleQueue} interface that allows
 * fusion negotiation.
 *
 * @param <T> the value type
 */
public interface FusionQueue<T> extends SimpleQueue<T> {
    
    /**
     * Request the fusion mode from the queue.
     *
     * @param mode the requested mode
     * @return the established mode
     */
    int requestFusion(int mode);
}
