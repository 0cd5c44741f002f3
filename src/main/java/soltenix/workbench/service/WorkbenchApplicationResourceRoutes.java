/*
 * Serves read-only GET endpoints under one configured application path, each bound to a
 * WorkbenchApplicationService.Resource kind. A request resolves its access context through the
 * supplied resolver, takes workspaceId and applicationId from the path along with the request
 * locale, and asks the service for that resource. The ResponseWriter writes the outcome: success
 * for a result, 404 for null, and 400 for any exception. The path must contain both id
 * placeholders, which the constructor checks.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Registers the shared application resource endpoints over the application service. */
public final class WorkbenchApplicationResourceRoutes<A> {
    private final String applicationPath;
    private final WorkbenchApplicationService<A> service;
    private final AccessContextResolver<A> accessContextResolver;
    private final ResponseWriter responseWriter;

    public WorkbenchApplicationResourceRoutes(String applicationPath,
                                              WorkbenchApplicationService<A> service,
                                              AccessContextResolver<A> accessContextResolver,
                                              ResponseWriter responseWriter) {
        this.applicationPath = requirePath(applicationPath);
        this.service = Objects.requireNonNull(service, "service");
        this.accessContextResolver = Objects.requireNonNull(accessContextResolver, "accessContextResolver");
        this.responseWriter = Objects.requireNonNull(responseWriter, "responseWriter");
    }

    public void register(Javalin app) {
        // Only TEMPLATE takes its id from the path. PARAMETERS and VARIABLES read an optional
        // templateId query parameter, and a missing one lets the service fall back to the main
        // template. All other resources pass null.
        app.get(applicationPath, ctx -> handle(ctx, WorkbenchApplicationService.Resource.APPLICATION, null));
        app.get(applicationPath + "/templates",
                ctx -> handle(ctx, WorkbenchApplicationService.Resource.TEMPLATES, null));
        app.get(applicationPath + "/templates/{templateId}",
                ctx -> handle(ctx, WorkbenchApplicationService.Resource.TEMPLATE, ctx.pathParam("templateId")));
        app.get(applicationPath + "/graph", ctx -> handle(ctx, WorkbenchApplicationService.Resource.GRAPH, null));
        app.get(applicationPath + "/validation",
                ctx -> handle(ctx, WorkbenchApplicationService.Resource.VALIDATION, null));
        app.get(applicationPath + "/parameters",
                ctx -> handle(ctx, WorkbenchApplicationService.Resource.PARAMETERS, ctx.queryParam("templateId")));
        app.get(applicationPath + "/variables",
                ctx -> handle(ctx, WorkbenchApplicationService.Resource.VARIABLES, ctx.queryParam("templateId")));
    }

    private void handle(Context ctx, WorkbenchApplicationService.Resource resource, String templateId) {
        try {
            Object result = service.applicationResource(
                    accessContextResolver.resolve(ctx),
                    ctx.pathParam("workspaceId"),
                    ctx.pathParam("applicationId"),
                    locale(ctx),
                    resource,
                    templateId);
            // Null covers a missing snapshot, a missing template document, or an absent key such
            // as graph or validation.
            if (result == null) {
                responseWriter.failure(ctx, 404, "APPLICATION_RESOURCE_NOT_FOUND",
                        "Application resource was not found.", null);
                return;
            }
            responseWriter.success(ctx, result);
        } catch (Exception error) {
            Logger.getLogger("WorkbenchApplicationResourceRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(error));
            responseWriter.failure(ctx, 400, "APPLICATION_LOAD_FAILED",
                    error.getMessage() == null ? "Failed to load application." : error.getMessage(),
                    error);
        }
    }

    private String locale(Context ctx) {
        return WorkbenchHttpSupport.locale(ctx);
    }

    /**
     * The value is trimmed, and null becomes empty and is refused. Only the leading slash and the
     * two literal placeholders are checked, so "/ws/{workspaceId}/apps/{applicationId}" passes.
     */
    private static String requirePath(String value) {
        String path = value == null ? "" : value.trim();
        if (!path.startsWith("/") || !path.contains("{workspaceId}") || !path.contains("{applicationId}")) {
            throw new IllegalArgumentException(
                    "Application path must contain workspaceId and applicationId.");
        }
        return path;
    }

    /**
     * Produces the access context value that is handed through the service to the store unchanged.
     */
    @FunctionalInterface
    public interface AccessContextResolver<A> {
        A resolve(Context ctx);
    }

    public interface ResponseWriter {
        void success(Context ctx, Object result);

        /**
         * Receives the caught exception on load failures and null for the 404 case.
         */
        void failure(Context ctx, int status, String code, String message, Exception error);
    }
}
