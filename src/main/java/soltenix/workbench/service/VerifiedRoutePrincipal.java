/*
 * Holds the claims of an authenticated caller: principal, tenant, scopes, audience and expiry
 * instant. Instances come only from verified, which throws IllegalArgumentException for any null
 * or blank string claim or scope, and NullPointerException for a null expiry. Scopes are kept in
 * an unmodifiable set copied at construction.
 */
package soltenix.workbench.service;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;

/** Immutable verified claims of an authenticated route principal. */
public final class VerifiedRoutePrincipal {
    private final String principal;
    private final String tenant;
    private final Set<String> scopes;
    private final String audience;
    private final Instant expiresAt;

    private VerifiedRoutePrincipal(String principal, String tenant, Set<String> scopes,
                                   String audience, Instant expiresAt) {
        this.principal = nonempty(principal);
        this.tenant = nonempty(tenant);
        // Set.copyOf throws on a null set or null element and collapses duplicate scopes. Each
        // remaining scope must then also be non-blank.
        this.scopes = Set.copyOf(scopes); this.scopes.forEach(VerifiedRoutePrincipal::nonempty);
        this.audience = nonempty(audience); this.expiresAt = Objects.requireNonNull(expiresAt);
    }
    public static VerifiedRoutePrincipal verified(String principal, String tenant, Set<String> scopes,
                                                  String audience, Instant expiresAt) {
        return new VerifiedRoutePrincipal(principal, tenant, scopes, audience, expiresAt);
    }
    /**
     * A whitespace-only value counts as missing, just like null.
     */
    private static String nonempty(String value) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Verified claim is required");
        return value;
    }
    public String principal() { return principal; }
    public String tenant() { return tenant; }
    public Set<String> scopes() { return scopes; }
    public String audience() { return audience; }
    public Instant expiresAt() { return expiresAt; }
}
