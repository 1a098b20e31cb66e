/*
 * FutureTask subclass that only forwards its Callable to the superclass constructor.
 */
package camera.focus;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class CameraFuture extends FutureTask {
    public CameraFuture(Callable task) {
        super(task);
    }
}
