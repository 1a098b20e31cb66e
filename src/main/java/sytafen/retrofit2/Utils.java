/*
 * Project Retrofit utilities: throwIfFatal rethrows a throwable that no callback may swallow (an error of the
 * virtual machine, a dying thread or a broken class linkage); any other throwable returns.
 */
package sytafen.retrofit2;

public final class Utils {

    private Utils() {
    }

    public static void throwIfFatal(Throwable t) {
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        } else if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
        } else if (t instanceof LinkageError) {
            throw (LinkageError) t;
        }
    }
}
