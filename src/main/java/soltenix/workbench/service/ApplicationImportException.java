package soltenix.workbench.service;

/** Raised when an application package cannot be imported; code() names the reason. */
public class ApplicationImportException extends RuntimeException {
    private final String code;

    public ApplicationImportException(String code, String message) {
        super(message);
        this.code = code;
    }

    public ApplicationImportException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
