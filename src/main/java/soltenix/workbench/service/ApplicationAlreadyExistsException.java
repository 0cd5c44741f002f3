/*
 * Unchecked exception for an application id that already exists; the message names the id.
 */
package soltenix.workbench.service;

/** Signals that the requested application already exists. */
public final class ApplicationAlreadyExistsException extends RuntimeException {
    public ApplicationAlreadyExistsException(String applicationId) {
        super("Application already exists: " + applicationId);
    }
}
