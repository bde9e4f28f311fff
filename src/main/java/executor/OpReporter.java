package executor;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one at a time, in order, on the wrapped executor.
 */
final class OpReporter implements Executor {
    private final Executor executor;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean running;

    OpReporter(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable command) {
        queue.offer(() -> {
            try {
                command.run();
            } finally {
                scheduleNext();
            }
        });
        if (!running) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        Runnable next = queue.poll();
        running = next != null;
        if (next != null) {
            executor.execute(next);
        }
    }
}
