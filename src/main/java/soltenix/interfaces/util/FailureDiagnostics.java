/*
 * Turns failures into one-line log text and attaches causes to exceptions built after the fact.
 */
package soltenix.interfaces.util;

/** Failure helpers shared by the Workbench routes and services. */
public final class FailureDiagnostics {
    private FailureDiagnostics() {
    }

    /**
     * Class name and message of the failure followed by each cause, for example
     * "java.io.IOException: denied <- java.nio.file.AccessDeniedException: /tmp/x".
     */
    public static String describe(Throwable failure) {
        if (failure == null) {
            return "unknown failure";
        }
        StringBuilder text = new StringBuilder();
        Throwable current = failure;
        // The depth limit stops on cause chains that loop back on themselves.
        for (int depth = 0; current != null && depth < 8; depth++) {
            if (depth > 0) {
                text.append(" <- ");
            }
            text.append(current.getClass().getName());
            if (current.getMessage() != null) {
                text.append(": ").append(current.getMessage());
            }
            current = current.getCause();
        }
        return text.toString();
    }

    /** Sets cause on error when it has none yet and returns error. */
    public static <T extends Throwable> T caused(T error, Throwable cause) {
        if (error != null && cause != null && error.getCause() == null && error != cause) {
            try {
                error.initCause(cause);
            } catch (IllegalStateException alreadySet) {
                error.addSuppressed(cause);
            }
        }
        return error;
    }
}
