/*
 * Builds a transition set that fades out departing views, then animates bounds changes, then fades
 * in new views, with each step starting after the previous one ends.
 */
package app.transition;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

public class FadeThroughTransition extends TransitionSet {

    public FadeThroughTransition() {
        setupTransitions();
    }

    private void setupTransitions() {
        setOrdering(ORDERING_SEQUENTIAL);
        addTransition(new Fade(Fade.OUT))
                .addTransition(new ChangeBounds())
                .addTransition(new Fade(Fade.IN));
    }
}
