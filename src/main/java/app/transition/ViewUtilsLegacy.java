package app.transition;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

/**
 * Public View calls available before API 22: transition alpha and visibility are the view's own
 * alpha and visibility, and the matrices are built by walking up the parents.
 */
class ViewUtilsLegacy implements ViewUtilsImpl {

    @Override
    public void clearNonTransitionAlpha(View view) {
        // No separate alpha is saved, so there is nothing to clear.
    }

    @Override
    public float getTransitionAlpha(View view) {
        return view.getAlpha();
    }

    @Override
    public void suppressLayout(View group) {
        // ViewGroup.suppressLayout is public only from API 29.
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        // Parents first, each with its scroll; then this view's position and its own matrix.
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            transformMatrixToGlobal(parentView, matrix);
            matrix.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        matrix.preConcat(view.getMatrix());
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        // The inverse of the global transform; if it has none, the matrix is left as it is.
        Matrix toGlobal = new Matrix();
        transformMatrixToGlobal(view, toGlobal);
        Matrix toLocal = new Matrix();
        toGlobal.invert(toLocal);
        matrix.postConcat(toLocal);
    }
}
