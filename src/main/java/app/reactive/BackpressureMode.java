package app.reactive;

/**
 * Backpressure modes accepted by the create operator.
 */
public enum BackpressureMode {
    /**
     * These constants are passed unchanged to FlowableCreate by FlowableSource.create.
     */
    MISSING,
    ERROR,
    BUFFER,
    DROP,
    LATEST
}
