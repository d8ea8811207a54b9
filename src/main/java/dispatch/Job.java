package dispatch;

/**
 * A unit of work whose readiness can be asked.
 */
interface Job {
	boolean isReady();
}
