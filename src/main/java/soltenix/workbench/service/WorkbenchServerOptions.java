/*
 * Builds immutable server settings from environment variables and command-line flags. Environment
 * variables supply the starting port, config path and deployment mode, and recognised flags then
 * override them in argument order. Malformed or blank values fall back to the value already in
 * effect instead of failing. Both fromArgs and withDeploymentMode go through the private
 * constructor, so every instance has a validated, trimmed deployment mode.
 */
package soltenix.workbench.service;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class WorkbenchServerOptions {
    public final int port;
    public final boolean openBrowser;
    public final Path configPath;
    public final String deploymentMode;

    private WorkbenchServerOptions(int port, boolean openBrowser, Path configPath, String deploymentMode) {
        this.port = port;
        this.openBrowser = openBrowser;
        this.configPath = configPath;
        // A null or blank mode resolves to "local"; anything else is trimmed first, so " cloud "
        // becomes "cloud".
        String resolvedMode = deploymentMode == null || deploymentMode.trim().isEmpty()
                ? "local"
                : deploymentMode.trim();
        // Only the three listed modes pass, and an unknown mode throws, so the exception also
        // escapes fromArgs and withDeploymentMode.
        if (!"local".equals(resolvedMode)
                && !"self_hosted".equals(resolvedMode)
                && !"cloud".equals(resolvedMode)) {
            throw new IllegalArgumentException("Unsupported deployment mode: " + resolvedMode);
        }
        this.deploymentMode = resolvedMode;
    }

    public static WorkbenchServerOptions fromArgs(String[] args) {
        // The port is 5180 when the environment variable is unset, blank or not an integer.
        int port = readInt(System.getenv("SOLTENIX_WORKBENCH_PORT"), 5180);
        boolean openBrowser = true;
        Path configPath = defaultConfigPath();
        String deploymentMode = firstNonEmpty(System.getenv("SOLTENIX_WORKBENCH_DEPLOYMENT_MODE"), "local");
        if (args != null) {
            for (String arg : args) {
                if (arg == null) {
                    continue;
                }
                // Later flags overwrite earlier ones, so with "--port=7000 --port=abc" the port
                // stays 7000 because readInt falls back to the current value. Unrecognised
                // arguments are skipped.
                if (arg.startsWith("--port=")) {
                    port = readInt(arg.substring("--port=".length()), port);
                } else if ("--no-open".equals(arg)) {
                    openBrowser = false;
                } else if (arg.startsWith("--config=")) {
                    // A blank "--config=" keeps the path already chosen.
                    String config = arg.substring("--config=".length()).trim();
                    configPath = config.isEmpty() ? configPath : Paths.get(config);
                } else if (arg.startsWith("--deployment-mode=")) {
                    // A blank "--deployment-mode=" keeps the mode already chosen instead of
                    // resetting it.
                    deploymentMode = firstNonEmpty(arg.substring("--deployment-mode=".length()), deploymentMode);
                }
            }
        }
        return new WorkbenchServerOptions(port, openBrowser, configPath, deploymentMode);
    }

    public WorkbenchServerOptions withDeploymentMode(String deploymentMode) {
        return new WorkbenchServerOptions(port, openBrowser, configPath, deploymentMode);
    }

    /**
     * Returns the fallback for null, blank or unparseable text, which includes numbers outside the
     * int range.
     */
    private static int readInt(String text, int fallback) {
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignore) {
            return fallback;
        }
    }

    /**
     * A non-blank environment setting wins; otherwise the file sits under the user's home
     * directory.
     */
    private static Path defaultConfigPath() {
        String configured = System.getenv("SOLTENIX_WORKBENCH_CONFIG");
        if (configured != null && !configured.trim().isEmpty()) {
            return Paths.get(configured.trim());
        }
        return Paths.get(
                System.getProperty("user.home"),
                ".soltenix",
                "workbench",
                "workbench-service.json"
        );
    }

    private static String firstNonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
