/*
 * Source of application snapshots keyed by access context, workspace id, application id and
 * locale. A null return reaches clients as not found.
 */
package soltenix.workbench.service;

import org.json.JSONObject;

@FunctionalInterface
public interface WorkbenchApplicationStore<A> {
    JSONObject load(A accessContext, String workspaceId, String applicationId, String localeTag);
}
