package app.transition;

/**
 * A view's window id, as ViewUtils.getWindowId hands it out.
 */
interface WindowIdImpl {
}
