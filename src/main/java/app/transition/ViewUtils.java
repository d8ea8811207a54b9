/*
 * Static helpers for transitions that forward each view operation to one implementation object,
 * which is picked by the running SDK level when the class loads. Two Property objects let
 * animators drive a view's transition alpha and clip bounds. Overlay and window-id lookups instead
 * return a new wrapper around the view on each call.
 */
package app.transition;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

abstract class ViewUtils {

    /**
     * Set once in the static block below and never reassigned, so every forwarding method relies
     * on class loading having run that block.
     */
    private static ViewUtilsImpl impl;

    /**
     * Both get and set route through impl's transition-alpha methods, so animators can tween this
     * value on any SDK level.
     */
    static final Property<View, Float> transitionAlpha = new Property<View, Float>(Float.class, "translationAlpha") {

        @Override
        public Float get(View view) {
            return ViewUtils.getTransitionAlpha(view);
        }

        @Override
        public void set(View view, Float alpha) {
            ViewUtils.setTransitionAlpha(view, alpha);
        }
    };

    /**
     * Reads and writes clip bounds through ViewCompat instead of impl; ViewCompat handles the SDK
     * differences itself.
     */
    static final Property<View, Rect> clipBounds = new Property<View, Rect>(Rect.class, "clipBounds") {
        @Override
        public Rect get(View view) {
            return ViewCompat.getClipBounds(view);
        }
        @Override
        public void set(View view, Rect value) {
            ViewCompat.setClipBounds(view, value);
        }
    };

    static void clearNonTransitionAlpha(View view) {
        impl.clearNonTransitionAlpha(view);
    }

    static ViewOverlayImpl getOverlay(View view) {
        return new ViewOverlayWrapper(view);
    }

    static float getTransitionAlpha(View view) {
        return impl.getTransitionAlpha(view);
    }

    static WindowIdImpl getWindowId(View view) {
        return new WindowIdWrapper(view);
    }

    static void suppressLayout(View group) {
        impl.suppressLayout(group);
    }

    static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        impl.setLeftTopRightBottom(view, left, top, right, bottom);
    }

    static void setTransitionAlpha(View view, float alpha) {
        impl.setTransitionAlpha(view, alpha);
    }

    static void setTransitionVisibility(View view, int visibility) {
        impl.setTransitionVisibility(view, visibility);
    }

    static void transformMatrixToGlobal(View view, Matrix matrix) {
        impl.transformMatrixToGlobal(view, matrix);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        impl.transformMatrixToLocal(view, matrix);
    }

    static {
        // Checked from the newest level down, so the first match wins: SDK 28 takes the second
        // branch and gets ViewUtilsApi23, and anything below 22 falls to ViewUtilsLegacy.
        if (Build.VERSION.SDK_INT >= 29) {
            impl = new ViewUtilsApi29();
        } else if (Build.VERSION.SDK_INT >= 23) {
            impl = new ViewUtilsApi23();
        } else if (Build.VERSION.SDK_INT >= 22) {
            impl = new ViewUtilsApi22();
        } else {
            impl = new ViewUtilsLegacy();
        }
    }
}
