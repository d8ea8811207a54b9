package resources;

/**
 * Simple container for generated integer resource identifiers.
 */
public abstract class ResourceIds {
	/**
	 * These are assigned in the static block, so they are not compile-time constants and are never
	 * inlined into other classes.
	 */
	public static final int viewIdFirst;

	public static final int viewIdSecond;

	static {
		viewIdFirst = 2131427330;
		viewIdSecond = 2131427372;
	}
}
