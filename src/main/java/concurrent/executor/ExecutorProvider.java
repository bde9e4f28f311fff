/*
 * Holds the ExecutorFactory in a static field, which starts as the default factory; get() returns
 * whichever factory it currently holds. The default factory builds a pool with one worker thread,
 * an unbounded queue and a 60-second idle timeout. The pool is wrapped so callers cannot
 * reconfigure it.
 */
package concurrent.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorProvider
{
	private static final ExecutorFactory DEFAULT_FACTORY = new DefaultExecutorFactory();
	private static volatile ExecutorFactory factory = DEFAULT_FACTORY;

	public static ExecutorFactory get()
	{
		return factory;
	}

	private static class DefaultExecutorFactory implements ExecutorFactory
	{
		@Override
		public ExecutorService newExecutor(ThreadFactory threadFactory, StateListener stateListener)
		{
			return createExecutor(1, threadFactory, stateListener);
		}

		public ExecutorService createExecutor(int threads, ThreadFactory threadFactory, StateListener stateListener)
		{
			// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
			// beyond this many threads; extra tasks wait in the queue.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
			// Even core threads end after 60 seconds idle; the next submitted task starts a fresh
			// thread.
			executor.allowCoreThreadTimeOut(true);
			// The wrapper hides ThreadPoolExecutor's setters, so callers cannot resize the pool or
			// change its timeout.
			return Executors.unconfigurableExecutorService(executor);
		}
	}

}
