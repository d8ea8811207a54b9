package dispatch;

/**
 * Told about a job, which it may act on once the job is ready.
 */
interface ConditionListener {
	void runWhenReady(Job job);
}
