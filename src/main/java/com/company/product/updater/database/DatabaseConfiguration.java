/*
 * Holds the resolved connection settings of one tenant database and answers two questions about
 * it: which H2 file an embedded database lives in, and whether the database exists yet.
 * isDatabaseExists uses isEmbedded and getH2DatabaseFile for the embedded case and a test
 * connection otherwise.
 */
package com.company.product.updater.database;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Connection settings of one tenant database, resolved from userdata/config.properties by
 * DatabaseManagementService.getConfigurationFor. An embedded (H2) database has a file path; an
 * external one has none.
 */
@Getter
@AllArgsConstructor
public class DatabaseConfiguration {

    private final String tid;
    private final boolean masterTenant;
    private final String url;
    private final String user;
    private final String password;
    private final String driverClass;
    private final String dialect;
    private final String databasePath;

    /**
     * A non-empty database path means an embedded database.
     */
    public static boolean isEmbedded(String tid, boolean isMaster, @N String databasePath) {
        // The result depends on databasePath alone; an empty path counts as external, just like
        // null.
        return databasePath != null && !databasePath.isEmpty();
    }

    public boolean isEmbedded() {
        return isEmbedded(tid, masterTenant, databasePath);
    }

    /**
     * The H2 file of an embedded database: the page store file when the url turns the MV store
     * off, or when the url leaves it open and only a page store file exists (H2 then opens that
     * one); the MV store file otherwise.
     */
    public File getH2DatabaseFile() {
        File pageStore = new File(databasePath + ".h2.db");
        File mvStore = new File(databasePath + ".mv.db");
        // Upper-casing makes the option match in any case, e.g. mv_store=false in the url still
        // selects the page store file.
        String options = url.toUpperCase();
        if (options.contains("MV_STORE=FALSE")) {
            return pageStore;
        }
        // Example: with neither option in the url and no file yet, the MV store file is returned,
        // since that is where a new database would be created.
        return options.contains("MV_STORE=TRUE") || mvStore.exists() || !pageStore.exists() ? mvStore : pageStore;
    }

    /**
     * An embedded database exists when its file does; an external one when it accepts a
     * connection.
     */
    public boolean isDatabaseExists() {
        if (isEmbedded()) {
            return getH2DatabaseFile().exists();
        }
        try {
            Class.forName(driverClass);
            // The connection only proves that the server accepts it and is closed at once; a
            // missing driver class or any SQL error counts as absent.
            try (Connection connection = DriverManager.getConnection(url, user, password)) {
                return true;
            }
        } catch (ClassNotFoundException | SQLException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        // The password and the database path are left out of the text.
        return "DatabaseConfiguration{tid='" + tid + "', url='" + url + "', user='" + user + "', dialect='" + dialect + "'}";
    }
}
