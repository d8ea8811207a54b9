package app.transition;

public class FadeThroughTransition extends TransitionSetBase {

    public FadeThroughTransition() {
        setupTransitions();
    }

    private void setupTransitions() {
        // The order of the three transitions added below matters under this ordering.
        setOrdering(1);
        addTransition(new FadeTransition(2))
                .addTransition(new ChangeBoundsTransition())
                .addTransition(new FadeTransition(1));
    }
}
