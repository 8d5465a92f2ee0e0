/*
 * Runs as a background thread that, every two seconds, opens a test connection with the ("0",
 * true) configuration and stores the outcome in a static flag, unless that configuration is
 * embedded. One lock guards the flag so that readers on other threads see the latest result. The
 * flag starts true and keeps its value in embedded mode or when the check throws. The loop ends on
 * shutdown, on interrupt, or when interrupted while sleeping.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Periodically checks the external database connection and keeps its validity state.
 */
@Component
public class ExternalDatabaseWatchdog extends StoppableThread {

    @Autowired
    private DatabaseManagementService databaseManagementService;

    private static final Object LOCK = new Object();

    /**
     * The field is static, so one value is shared by every instance. It starts true, so callers
     * see a valid connection before the first check completes.
     */
    private static boolean isDatabaseConnectionValid = true;

    // check connection every 2 seconds
    public static final int RATE_CHECK_CONNECTION = 2 * 1000;

    // opening test connections can took some time
    public static final int CONNECTION_TIMEOUT = 60;

    @Override
    public void run() {

        setName("ExternalDatabaseWatchdog");

        while (true) {
            if (isShutdown() || Thread.currentThread().isInterrupted()) {
                break;
            }

            // get embedded status as no updates should be done by this service in embedded mode
            boolean isEmbedded = DatabaseConfiguration.isEmbedded(
                    "0",
                    true,
                    databaseManagementService.getDatabasePath());
            if (!isEmbedded) {
                try {
                    DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
                    boolean isValid = databaseManagementService.checkDatabaseConnection(dc, "config/updater.hibernate.cfg.xml", CONNECTION_TIMEOUT);
                    setDatabaseConnectionValid(isValid);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // A second check after the possibly slow connection test lets a stop requested
            // meanwhile end the loop without one more sleep.
            if (isShutdown() || Thread.currentThread().isInterrupted()) {
                break;
            }

            try {
                Thread.sleep(RATE_CHECK_CONNECTION);
            } catch (InterruptedException e) {
                // An interrupt while sleeping ends the loop at once.
                break;
            }
        }
    }

    protected void onShutdown(Thread t, Enum reason, String reasonDescription) {
        Utils.interruptPeacefully(t);
    }

    public static boolean isDatabaseConnectionValid() {
        synchronized (LOCK) {
            return isDatabaseConnectionValid;
        }
    }

    public static void setDatabaseConnectionValid(boolean isDatabaseConnectionValid) {
        synchronized (LOCK) {
            ExternalDatabaseWatchdog.isDatabaseConnectionValid = isDatabaseConnectionValid;
        }
    }
}
