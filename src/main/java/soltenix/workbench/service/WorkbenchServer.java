/*
 * Assembles and runs the Workbench HTTP service. The constructor builds one config store, one
 * target resolver and one runtime transport, then the execution and debug managers and the route
 * groups that share them. Nothing listens until start is called. start creates the Javalin app,
 * registers the route groups, lets extensions register through a WorkbenchServerContext, freezes
 * route authentication, prunes run history and only then binds the port. close stops the app
 * first, then the managers, then the transport they use.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.GuardConditionCatalogService;
import soltenix.workbench.core.OperationTypeCatalogService;
import soltenix.workbench.core.WorkbenchApplicationAnalyzer;
import soltenix.workbench.core.lint.TemplateLintService;
import soltenix.workbench.transport.DirectHttpRuntimeTransport;
import soltenix.workbench.transport.RuntimeTransport;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Owns the local Workbench HTTP API. Browser pages call these JSON routes for
 * resource lookup, template lint, execution, debugging, and run history.
 */
public final class WorkbenchServer implements AutoCloseable {
    private final WorkbenchServerOptions options;
    private final WorkbenchConfigStore configStore;
    private final WorkbenchWorkspaceService workspaceService;
    private final WorkbenchApplicationSupport applicationSupport;
    private final List<WorkbenchServerExtension> extensions;
    private final RuntimeTransport runtimeTransport;
    private final WorkbenchRunStore runStore;
    private final WorkbenchExecutionManager executionManager;
    private final WorkbenchDebugManager debugManager;
    private final List<WorkbenchRouteGroup> routeGroups;
    private final WorkbenchRunHistoryRoutes runHistoryRoutes;
    private Javalin app;

    public WorkbenchServer(WorkbenchServerOptions options) {
        // With no builtin target, resolve can only succeed once a remote target has been
        // configured.
        this(options, List.of(), DirectHttpRuntimeTransport::new, null);
    }

    public WorkbenchServer(WorkbenchServerOptions options, List<WorkbenchServerExtension> extensions) {
        this(options, extensions, DirectHttpRuntimeTransport::new, null);
    }

    public WorkbenchServer(WorkbenchServerOptions options, List<WorkbenchServerExtension> extensions,
            WorkbenchRuntimeTransportFactory transportFactory, JSONObject builtinRuntimeTarget) {
        this(options, extensions, transportFactory, builtinRuntimeTarget, null);
    }

    public WorkbenchServer(WorkbenchServerOptions options, List<WorkbenchServerExtension> extensions,
            WorkbenchRuntimeTransportFactory transportFactory, JSONObject builtinRuntimeTarget,
            WorkbenchRunSink executionRunSink) {
        this.options = options;
        this.configStore = new WorkbenchConfigStore(options.configPath);
        // A null factory falls back to the direct HTTP transport, the same one the shorter
        // constructors use.
        WorkbenchRuntimeTransportFactory resolvedTransportFactory =
                transportFactory == null ? DirectHttpRuntimeTransport::new : transportFactory;
        WorkbenchRuntimeTargets runtimeTargets =
                new WorkbenchRuntimeTargets(configStore, builtinRuntimeTarget);
        // The transport receives a lookup function, not a fixed list, so each descriptor lookup
        // reads the config store as it is at that moment.
        this.runtimeTransport = resolvedTransportFactory.create(runtimeTargets::transportTarget);
        WorkbenchRuntimeLocation runtimeLocation =
                new WorkbenchRuntimeLocation(runtimeTransport, runtimeTargets);
        WorkbenchApplicationAnalyzer analyzer = new WorkbenchApplicationAnalyzer();
        OperationTypeCatalogService catalogService = new OperationTypeCatalogService();
        GuardConditionCatalogService guardConditionCatalogService = new GuardConditionCatalogService();
        TemplateLintService lintService = new TemplateLintService();
        WorkbenchEditManager editManager = new WorkbenchEditManager();
        this.workspaceService = new WorkbenchWorkspaceService(configStore, analyzer);
        this.runStore = WorkbenchRunArchives.configuredStore(configStore);
        // A supplied run sink replaces the run store for executions only. The debug manager and
        // the run-history routes still use runStore.
        this.executionManager = new WorkbenchExecutionManager(runtimeTransport,
                executionRunSink != null ? executionRunSink : runStore);
        this.debugManager = new WorkbenchDebugManager(runtimeTransport, runStore);
        // The list is copied so that later changes to the caller's list do not affect startup.
        // List.copyOf throws if the list contains a null element.
        this.extensions = extensions != null ? List.copyOf(extensions) : List.of();
        this.applicationSupport = new WorkbenchApplicationSupport(configStore, workspaceService, analyzer);
        this.runHistoryRoutes = new WorkbenchRunHistoryRoutes(configStore, runStore);
        // start registers the route groups in this order, with run history last.
        this.routeGroups = List.of(
                new WorkbenchCatalogRoutes(configStore, runStore, catalogService, guardConditionCatalogService,
                        runHistoryRoutes::prune, runtimeLocation),
                new WorkbenchWorkspaceRoutes(configStore, workspaceService, applicationSupport, runtimeLocation),
                new WorkbenchLintEditRoutes(lintService, editManager, applicationSupport, executionManager, runtimeTargets),
                new WorkbenchRuntimeTargetRoutes(configStore, executionManager, runtimeTargets),
                new WorkbenchExecutionRoutes(executionManager, applicationSupport, runtimeTargets),
                new WorkbenchDebugRoutes(debugManager, applicationSupport, runtimeTargets),
                runHistoryRoutes);
    }

    public void start() {
        app = Javalin.create(config -> {
            // This caps the request size at 11 MiB, that is 11 × 1024 × 1024 = 11,534,336 bytes.
            config.http.maxRequestSize = 11 * 1024 * 1024L;
            config.staticFiles.add(staticFiles -> {
                staticFiles.hostedPath = "/";
                staticFiles.directory = "/public";
                staticFiles.location = Location.CLASSPATH;
            });
            config.plugins.enableCors(cors -> cors.add(it -> it.allowHost("http://127.0.0.1:" + options.port)));
        });

        // The built-in routes are added before any extension runs, and extensions receive the same
        // app instance.
        registerRoutes();
        WorkbenchServerContext context = new WorkbenchServerContext(
                app,
                configStore,
                applicationSupport,
                executionManager,
                runStore);
        for (WorkbenchServerExtension extension : extensions) {
            extension.register(context);
        }
        // Freezing must come after every extension has registered. From here on, registering an
        // authenticator or an authenticated route throws IllegalStateException.
        context.freezeRouteAuthentication();
        runHistoryRoutes.prune();
        // The port is bound last, so no request can arrive before routes, extensions and pruning
        // are done.
        app.start(options.port);
        System.out.println("Workbench Service started at http://127.0.0.1:" + options.port + "/");
        System.out.println("Workbench config: " + configStore.configPath());
        if (options.openBrowser) {
            openBrowser("http://127.0.0.1:" + options.port + "/");
        }
    }

    /**
     * Despite its name, this does not block. It only installs a shutdown hook that calls close,
     * then returns.
     */
    public void join() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    /**
     * Valid only after start. Before that, app is null.
     */
    public int port() {
        return app.port();
    }

    private void registerRoutes() {
        app.get("/favicon.ico", ctx -> ctx.redirect("/assets/soltenix-touch-icon.png"));
        for (WorkbenchRouteGroup routeGroup : routeGroups) {
            routeGroup.register(app);
        }
    }

    @Override
    public void close() {
        // The null check lets close run safely even if start never did. The transport is closed
        // last because both managers use it.
        if (app != null) {
            app.stop();
        }
        executionManager.shutdown();
        debugManager.shutdown();
        runtimeTransport.close();
    }

    private void openBrowser(String url) {
        try {
            // When the desktop is not supported, nothing happens and no URL is printed. The
            // fallback message appears only when browse throws.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            Logger.getLogger("WorkbenchServer").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            System.out.println("Open this URL in a browser: " + url);
        }
    }

}
