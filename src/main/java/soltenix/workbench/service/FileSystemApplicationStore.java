/*
 * Loads filesystem-backed applications by delegating to WorkbenchApplicationSupport; the handle
 * type is Void.
 */
package soltenix.workbench.service;

import org.json.JSONObject;

/** Opaque store for filesystem-backed Workbench applications. */
final class FileSystemApplicationStore implements WorkbenchApplicationStore<Void> {
    private final WorkbenchApplicationSupport applicationSupport;

    FileSystemApplicationStore(WorkbenchApplicationSupport applicationSupport) {
        this.applicationSupport = applicationSupport;
    }

    /**
     * The handle argument is ignored; the support's result is returned as is.
     */
    @Override
    public JSONObject load(Void ignored, String workspaceId, String applicationId, String localeTag) {
        return applicationSupport.load(workspaceId, applicationId, localeTag);
    }
}
