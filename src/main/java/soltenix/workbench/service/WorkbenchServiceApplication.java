/*
 * Entry point that hands all arguments straight to WorkbenchServerApplication.
 */
package soltenix.workbench.service;

public final class WorkbenchServiceApplication {

    private WorkbenchServiceApplication() {
    }

    public static void main(String[] args) {
        WorkbenchServerApplication.main(args);
    }
}
