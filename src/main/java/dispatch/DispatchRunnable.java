package dispatch;

/**
 * Runs on the dispatcher's executor and calls its callback, if one is still set.
 */
final class DispatchRunnable implements Runnable {
	private final ExecutorDispatcher dispatcher;

	DispatchRunnable(final ExecutorDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public final void run() {
		synchronized (ExecutorDispatcher.getLock(this.dispatcher)) {
			final ReadyCallback callback = ExecutorDispatcher.getCallback(this.dispatcher);
			if (callback != null) {
				callback.onReady();
			}
		}
	}
}
