/*
 * Holds the settings for one lint run: a platform name and an optional capability profile. The
 * Builder collects both, and build() copies them into a new immutable instance. The lint service
 * reads them through the package-private accessors, and a null profile means no per-platform
 * support check is made.
 */
package soltenix.workbench.core.lint;

import soltenix.operation.catalog.OperationCapabilityProfile;

/** Lint settings: the platform linted for and, optionally, the target's capability profile. */
public final class LintOptions {
    private final String platform;
    private final OperationCapabilityProfile capabilityProfile;

    private LintOptions(Builder builder) {
        this.platform = builder.platform;
        this.capabilityProfile = builder.capabilityProfile;
    }

    public static Builder builder() {
        return new Builder();
    }

    String platform() {
        return platform;
    }

    OperationCapabilityProfile capabilityProfile() {
        return capabilityProfile;
    }

    /** Builds LintOptions; the platform defaults to all. */
    public static final class Builder {
        private String platform = "all";
        private OperationCapabilityProfile capabilityProfile;

        public Builder platform(String platform) {
            // A null or blank value falls back to all, and any other value is trimmed: " web "
            // becomes "web", and "   " becomes "all".
            this.platform = platform == null || platform.trim().isEmpty() ? "all" : platform.trim();
            return this;
        }

        public Builder capabilityProfile(OperationCapabilityProfile capabilityProfile) {
            this.capabilityProfile = capabilityProfile;
            return this;
        }

        public LintOptions build() {
            return new LintOptions(this);
        }
    }
}
