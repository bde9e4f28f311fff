package concurrent.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * 
 * <p>
 * 功能描述: ExecutorService factory.
 * 
 */
public interface ExecutorFactory
{

	/**
	 * Creates a new {@link ExecutorService}.
	 * 
	 * @param threadFactory
	 *            The ThreadFactory to use for new threads.
	 */
	ExecutorService newExecutor(ThreadFactory threadFactory, StateListener stateListener);
}
