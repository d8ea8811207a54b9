package app.transition;

/**
 * API 22 added no public View call for these helpers, so this is ViewUtilsLegacy.
 */
class ViewUtilsApi22 extends ViewUtilsLegacy {
}
