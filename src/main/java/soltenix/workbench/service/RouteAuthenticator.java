/*
 * Contract that checks a request against a route audience and returns the verified principal; it
 * may throw any exception.
 */
package soltenix.workbench.service;

import io.javalin.http.Context;

/** Authenticates one server-owned route transport before its handler is invoked. */
@FunctionalInterface
public interface RouteAuthenticator {
    VerifiedRoutePrincipal authenticate(Context ctx, String audience) throws Exception;
}
