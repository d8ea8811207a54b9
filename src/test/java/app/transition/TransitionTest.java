/*
 * Robolectric tests of three things: the child order of FadeThroughTransition, ViewUtils' alpha,
 * bounds and matrix calls on a child inside a scrolled parent, and ViewUtilsLegacy's walk up the
 * parents compared with the platform's own matrices.
 */
package app.transition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.View;
import android.widget.FrameLayout;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitionTest {

    @Test
    public void fadeThroughFadesOutThenMovesThenFadesIn() {
        FadeThroughTransition set = new FadeThroughTransition();
        assertEquals(TransitionSet.ORDERING_SEQUENTIAL, set.getOrdering());
        assertEquals(3, set.getTransitionCount());
        assertEquals(Fade.OUT, ((Fade) set.getTransitionAt(0)).getMode());
        assertTrue(set.getTransitionAt(1) instanceof ChangeBounds);
        assertEquals(Fade.IN, ((Fade) set.getTransitionAt(2)).getMode());
    }

    /** A child at (10, 20) inside a parent at (100, 200) scrolled by (3, 4). */
    private static View child() {
        // The parent is laid out at (100, 200) and scrolled by (3, 4). Each test sets the child's
        // own bounds.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(parent.getContext());
        parent.addView(child);
        parent.layout(100, 200, 300, 400);
        parent.scrollTo(3, 4);
        return child;
    }

    /**
     * Applies the matrix to a single point and returns the mapped coordinates.
     */
    private static float[] map(Matrix matrix, float x, float y) {
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    @Test
    public void alphaAndBoundsReachTheView() {
        View child = child();
        ViewUtils.setTransitionAlpha(child, 0.25f);
        assertEquals(0.25f, child.getTransitionAlpha(), 0f);
        assertEquals(0.25f, ViewUtils.getTransitionAlpha(child), 0f);
        // Alpha staying at 1 shows that the value went to transition alpha and not to the view's
        // own alpha.
        assertEquals(1f, child.getAlpha(), 0f);

        ViewUtils.setLeftTopRightBottom(child, 10, 20, 50, 70);
        assertEquals(10, child.getLeft());
        assertEquals(20, child.getTop());
        // Width is 50 - 10 = 40 and height is 70 - 20 = 50.
        assertEquals(40, child.getWidth());
        assertEquals(50, child.getHeight());

        Matrix toGlobal = new Matrix();
        ViewUtils.transformMatrixToGlobal(child, toGlobal);
        // The child's origin maps to 100 - 3 + 10 = 107 and 200 - 4 + 20 = 216.
        assertArrayEquals(new float[] {107, 216}, map(toGlobal, 0, 0), 0f);
        Matrix toLocal = new Matrix();
        ViewUtils.transformMatrixToLocal(child, toLocal);
        // The local matrix is the inverse, so it maps (107, 216) back to the child's origin.
        assertArrayEquals(new float[] {0, 0}, map(toLocal, 107, 216), 0f);
    }

    /** Before API 29 the matrices are built by walking up the parents; they must match the platform's. */
    @Test
    public void legacyMatricesMatchThePlatform() {
        View child = child();
        child.layout(10, 20, 50, 70);
        // Rotation and scale give the child a non-identity own matrix, which the parent walk must
        // concatenate.
        child.setRotation(30);
        child.setScaleX(2);
        ViewUtilsLegacy legacy = new ViewUtilsLegacy();
        Matrix expected = new Matrix();
        Matrix actual = new Matrix();
        child.transformMatrixToGlobal(expected);
        legacy.transformMatrixToGlobal(child, actual);
        // The tolerance absorbs float rounding, which differs between the two ways of building the
        // matrix.
        assertArrayEquals(map(expected, 5, 6), map(actual, 5, 6), 1e-3f);
        // Both matrices start as a scale of 3, so the comparison also checks that the existing
        // matrix is kept and combined in the same order.
        expected.setScale(3, 3);
        actual.setScale(3, 3);
        child.transformMatrixToLocal(expected);
        legacy.transformMatrixToLocal(child, actual);
        assertArrayEquals(map(expected, 150, 250), map(actual, 150, 250), 1e-3f);
    }
}
