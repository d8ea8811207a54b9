/*
 * Declares the view operations that ViewUtilsLegacy implements with older public View calls and
 * that ViewUtilsApi29 overrides, all except clearNonTransitionAlpha, with API 29 View and
 * ViewGroup calls.
 */
package app.transition;

import android.graphics.Matrix;
import android.view.View;

/**
 * The platform-specific calls behind ViewUtils.
 */
interface ViewUtilsImpl {

    void clearNonTransitionAlpha(View view);

    float getTransitionAlpha(View view);

    void suppressLayout(View group);

    void setLeftTopRightBottom(View view, int left, int top, int right, int bottom);

    void setTransitionAlpha(View view, float alpha);

    void setTransitionVisibility(View view, int visibility);

    void transformMatrixToGlobal(View view, Matrix matrix);

    void transformMatrixToLocal(View view, Matrix matrix);
}
