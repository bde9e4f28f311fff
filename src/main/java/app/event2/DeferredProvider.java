package app.event2;

/**
 * Handle through which data-collection changes can later be published; DataCollectionSettings
 * only keeps it.
 */
public interface DeferredProvider {
}
