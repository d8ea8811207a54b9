package app.transition;

import android.view.View;
import android.view.ViewOverlay;

/**
 * Holds the overlay of the view it was made for.
 */
class ViewOverlayWrapper implements ViewOverlayImpl {
    private final ViewOverlay overlay;

    ViewOverlayWrapper(View view) {
        this.overlay = view.getOverlay();
    }
}
