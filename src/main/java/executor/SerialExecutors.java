/*
 * Wraps any given executor in an OpReporter through the static wrap method.
 */
package executor;

import java.util.concurrent.Executor;

public abstract class SerialExecutors
{
	public static Executor wrap(Executor executor)
	{
		return new OpReporter(executor);
	}
}
