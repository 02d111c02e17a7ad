/*
 * Closes a resource after a try block, attaching any close failure to the exception already in
 * flight, or rethrowing it unchecked when there is none.
 */
package app.io;

import java.io.Closeable;

public abstract class Closeables {

    public static final void closeSuppressed(Closeable closable, Throwable throwable) {
        try {
            if (closable != null) {
                if (throwable == null) {
                    closable.close();
                } else {
                    try {
                        closable.close();
                    } catch (Throwable thrown) {
                        throwable.addSuppressed(thrown);
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions from close() without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the original exception unchanged; the RuntimeException return
        // type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
