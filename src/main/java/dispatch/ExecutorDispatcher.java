package dispatch;

import java.util.concurrent.Executor;

/**
 * An implementation of {@link ConditionListener} that hands ready jobs to an executor, as long as
 * a callback is set.
 */
final class ExecutorDispatcher implements ConditionListener {
	private final Executor executor;
	private final Object lock = new Object();

	private ReadyCallback callback;

	/**
	 * Creates a new executor dispatcher.
	 * 
	 * @param executor A valid executor.
	 * @param callback A valid callback.
	 */
	public ExecutorDispatcher(final Executor executor, final ReadyCallback callback) {
		this.executor = executor;
		this.callback = callback;
	}

	static ReadyCallback getCallback(final ExecutorDispatcher dispatcher) {
		return dispatcher.callback;
	}

	static Object getLock(final ExecutorDispatcher dispatcher) {
		return dispatcher.lock;
	}

	@Override
	public final void runWhenReady(final Job job) {
		// A job that is not ready yet is ignored here, not queued for later.
		if (job.isReady()) {
			// The lock covers only the callback read, so execute never runs while the lock is
			// held.
			synchronized (this.lock) {
				if (this.callback == null) {
					return;
				}
			}

			this.executor.execute(new DispatchRunnable(this));
		}
	}
}
