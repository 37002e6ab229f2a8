/*
 * Runs one piece of installation work at a time on a single background thread while holding an
 * exclusive lock on lockFile, which must be set before start. Other threads poll the shared
 * volatile fields status and busy and set cancel to request a stop; the work observes that request
 * through progress.
 */
package org.dormenex.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ImportJob {
    interface Work { String run() throws Exception; }

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static volatile boolean busy;
    static volatile String status = "";
    static volatile boolean cancel;
    static File lockFile;

    static synchronized void start(Work work) {
        // A second start while one is running is dropped, not queued.
        if (busy) return;
        busy = true;
        cancel = false;
        status = "Checking files…";
        worker.execute(() -> {
            try (RandomAccessFile lockStream = new RandomAccessFile(lockFile, "rw");
                 FileLock lock = lockStream.getChannel().tryLock()) {
                // tryLock returns null when another process already holds the lock.
                if (lock == null) throw new IOException("Exit the game before changing the installation.");
                ModStore.clearDerivedModCache(lockFile.getParentFile());
                status = work.run();
            } catch (Exception | LinkageError exception) {
                status = "Could not finish: " + exception.getMessage();
            } finally {
                busy = false;
            }
        });
    }

    /**
     * Work calls this between steps. Once cancel is set or the worker thread is interrupted, it
     * throws instead of updating status.
     */
    static void progress(String value) throws IOException {
        if (cancel || Thread.currentThread().isInterrupted())
            throw new IOException("Import cancelled; previous installation kept.");
        status = value;
    }

}
