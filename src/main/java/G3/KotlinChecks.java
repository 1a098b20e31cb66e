/*
 * Project helper: Kotlin's null checks (Intrinsics) as the converted code calls them.
 */
package G3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class KotlinChecks {

    private KotlinChecks() {
    }

    /** Checks a value an expression returned is not null. */
    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Checks a parameter is not null. */
    public static void checkNotNullParameter(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    /** Drops the stack frames up to and including the last one of className, and returns throwable. */
    public static <T extends Throwable> T sanitizeStackTrace(T throwable, String className) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int last = -1;
        for (int index = 0; index < stackTrace.length; index++) {
            if (className.equals(stackTrace[index].getClassName())) {
                last = index;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, last + 1, stackTrace.length));
        return throwable;
    }
}
