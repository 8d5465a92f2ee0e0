/*
 * Base of a cancellable search run. run calls runSearch and reports anything it throws through the
 * alerter. Both stop and thread interruption make needToContinueSearch false, so runSearch can end
 * early.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.services.util.logging.Alerter;

/**
 * One run of the file search over the file indexes. The service starts it on a task thread and
 * stops it when the search is replaced, ends or is left.
 */
public abstract class GlobalSearchFileIndexingTask implements Runnable {

    protected final Alerter alerter;

    /**
     * Volatile so that a stop from another thread is seen by the search thread.
     */
    protected volatile boolean isStopped;

    /**
     * Number of items found so far; it gives the found items their ids.
     */
    protected long countFoundItems;

    protected GlobalSearchFileIndexingTask(Alerter alerter) {
        this.alerter = alerter;
    }

    /**
     * Searches until everything is searched or needToContinueSearch gives false.
     */
    protected abstract void runSearch();

    @Override
    public void run() {
        try {
            runSearch();
        } catch (Throwable t) {
            // Nothing escapes run, so the task thread never sees the failure.
            alerter.error(t);
        }
    }

    public void stop() {
        isStopped = true;
    }

    protected boolean needToContinueSearch() {
        return !isStopped && !Thread.currentThread().isInterrupted();
    }
}
