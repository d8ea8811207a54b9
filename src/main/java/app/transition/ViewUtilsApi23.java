package app.transition;

/**
 * API 23 added no public View call for these helpers, so this is ViewUtilsApi22.
 */
class ViewUtilsApi23 extends ViewUtilsApi22 {
}
