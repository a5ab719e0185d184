/*
 * Runs submitted tasks on one shared background thread, one at a time, in the order they arrive.
 */
package com.welrofen.app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncExec {
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    private AsyncExec() {}

    public static void run(Runnable r) {
        // A null task is ignored rather than passed to the executor.
        if (r == null) return;
        EXEC.execute(r);
    }
}
