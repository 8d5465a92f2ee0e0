/*
 * Carries the connection details for switching to another database, plus an optional progress
 * listener. It is a mutable bean filled through chained setters that each return this, with no
 * defaults or validation, so any field reads null until set. toString prints all fields after a
 * line break, with the password routed through a RenderingUtils helper rather than shown as given.
 */
package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.RenderingUtils;

/**
 * Important: see {@link RenderingUtils#obfuscate(String)} when outputting password to  logs
 */
public class SwitchDatabaseRequest {
    private CommonConstants.DATABASE_TYPE type;
    private String host;
    /**
     * This is a boxed Integer, so a missing port stays null instead of becoming 0, and unboxing it
     * without a null check would throw.
     */
    private Integer port;
    private String databaseName;
    private String username;
    private String password;

    /**
     * The listener is stored and printed but never called from this class.
     */
    private ProgressListener progressListener;

    @Override
    public String toString() {
        // Each string is shown in single quotes, so null and empty differ: databaseName='null'
        // against databaseName=''. The listener appears via its own toString.
        return "SwitchDatabaseRequest{" +
                "\ntype=" + type +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + RenderingUtils.obfuscate(password) + '\'' +
                ", progressListener=" + progressListener +
                '}';
    }

// ------------------------ GETTERS ------------------------

    public CommonConstants.DATABASE_TYPE getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

// -------------------------- OTHER METHODS --------------------------

    public SwitchDatabaseRequest setType(CommonConstants.DATABASE_TYPE type) {
        this.type = type;
        return this;
    }

    public SwitchDatabaseRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public SwitchDatabaseRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public SwitchDatabaseRequest setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public SwitchDatabaseRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public SwitchDatabaseRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public SwitchDatabaseRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
