/*
 * Stateless singleton Callable whose call always returns null. Its only effect is loading a class,
 * and if the class cannot be found the call throws ClassNotFoundException.
 */
package imageutils;

import com.google.mlkit.vision.common.internal.MobileVisionBase;

import java.util.concurrent.Callable;

public final class EmptyCallable implements Callable {
    public static final EmptyCallable INSTANCE = new EmptyCallable();

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private EmptyCallable() {
    }

    @Override
    public final Object call() throws ClassNotFoundException {
        // loading the class by name forces MobileVisionBase's class initialization
        Class.forName(MobileVisionBase.class.getName());
        return null;
    }
}
