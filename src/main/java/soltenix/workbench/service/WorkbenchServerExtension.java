/*
 * Extensions run before authentication freezes, so they can register authenticators and
 * authenticated routes.
 */
package soltenix.workbench.service;

/** Registers additional routes with the server context while the Workbench server is starting. */
public interface WorkbenchServerExtension {
    void register(WorkbenchServerContext context);
}
