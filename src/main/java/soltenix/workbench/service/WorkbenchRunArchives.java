package soltenix.workbench.service;

import java.nio.file.Path;

/**
 * Factory helpers for the Workbench-scoped archived run store.
 */
public final class WorkbenchRunArchives {
    private WorkbenchRunArchives() {
    }

    /**
     * Creates an archive using the default Workbench configuration location.
     *
     * @return Workbench-scoped run archive service.
     */
    public static WorkbenchRunArchive defaultConfigured() {
        Path configPath = WorkbenchServerOptions.fromArgs(new String[0]).configPath;
        return configured(configPath);
    }

    /**
     * Creates an archive for a specific Workbench configuration file.
     *
     * @param configPath Workbench configuration path.
     * @return Workbench-scoped run archive service.
     */
    public static WorkbenchRunArchive configured(Path configPath) {
        return new WorkbenchRunArchive(configuredStore(new WorkbenchConfigStore(configPath)));
    }

    static WorkbenchRunStore configuredStore(WorkbenchConfigStore configStore) {
        if (configStore == null) {
            throw new IllegalArgumentException("Workbench configuration store is required");
        }
        return new ConfigurableWorkbenchRunStore(
                configStore::runHistoryLocalPath,
                () -> configStore.runHistoryForApi().optJSONObject("storage"));
    }
}
