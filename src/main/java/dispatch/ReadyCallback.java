package dispatch;

/**
 * Called on the dispatcher's executor when a job is ready.
 */
interface ReadyCallback {
	void onReady();
}
