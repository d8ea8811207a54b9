package app.transition;

import android.view.View;
import android.view.WindowId;

/**
 * Holds the window id of the view it was made for.
 */
class WindowIdWrapper implements WindowIdImpl {
    private final WindowId windowId;

    WindowIdWrapper(View view) {
        this.windowId = view.getWindowId();
    }
}
