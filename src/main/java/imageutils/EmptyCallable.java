package imageutils;

import com.google.mlkit.vision.common.internal.MobileVisionBase;

import java.util.concurrent.Callable;

/**
 * Stateless shared instance. call always returns null.
 */
public final class EmptyCallable implements Callable {
    public static final EmptyCallable INSTANCE = new EmptyCallable();

    private EmptyCallable() {
    }

    @Override
    public final Object call() {
        // reading the field forces MobileVisionBase's class initialization
        int i = MobileVisionBase.g;
        return null;
    }
}
