// Stand-in for Instabug's IBGDiagnostics (instabug-core): non-fatal errors go to standard error instead of Instabug's servers.
package com.instabug.library.diagnostics;

public class IBGDiagnostics {
    public static void reportNonFatal(Throwable throwable, String message) {
        // The throwable is ignored; only the message prints.
        System.err.println("IBGDiagnostics non-fatal: " + message);
    }
}
