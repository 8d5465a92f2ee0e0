/*
 * Runs a daemon loop that, after each thirty-second sleep, asks MspConnectionService to ping all
 * remote tenants, logging any failure and carrying on until it is interrupted or told to stop.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.logging.Alerter;

/**
 * Pings every connected remote tenant every thirty seconds, so that broken connections show.
 */
public class PingRemoteTenantsThread extends Thread {

    private static final long PING_INTERVAL_MS = 30_000L;

    private final MspConnectionService mspConnectionService;
    private final Alerter alerter;
    /**
     * Volatile so that a change from shutdown on another thread is seen by the loop.
     */
    private volatile boolean running = true;

    public PingRemoteTenantsThread(MspConnectionService mspConnectionService, Alerter alerter) {
        super("MspPingRemoteTenants");
        setDaemon(true);
        this.mspConnectionService = mspConnectionService;
        this.alerter = alerter;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The sleep comes first, so the first ping happens one interval after the thread
                // starts.
                Thread.sleep(PING_INTERVAL_MS);
                mspConnectionService.sendPingToAllRemoteTenants();
            } catch (InterruptedException e) {
                // An interrupt, from shutdown or elsewhere, ends the loop at once.
                return;
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Stops the given thread and logs the message; the reason is not used.
     */
    public void shutdown(Thread thread, @N Object reason, String message) {
        // The flag is cleared on this object, while the interrupt goes to the thread passed in,
        // which wakes it from its sleep.
        running = false;
        thread.interrupt();
        alerter.info(message);
    }
}
