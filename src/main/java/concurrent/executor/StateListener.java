package concurrent.executor;

/**
 * Passed to ExecutorFactory.newExecutor along with the thread factory; the default factory does
 * not read it.
 */
public interface StateListener {
}
