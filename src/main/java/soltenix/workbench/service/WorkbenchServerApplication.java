/*
 * Command-line entry point: it parses options and starts a server with no extensions and the
 * default transport.
 */
package soltenix.workbench.service;

public final class WorkbenchServerApplication {
    private WorkbenchServerApplication() {
    }

    public static void main(String[] args) {
        WorkbenchServerOptions options = WorkbenchServerOptions.fromArgs(args);
        WorkbenchServer server = new WorkbenchServer(options);
        server.start();
        server.join();
    }
}
