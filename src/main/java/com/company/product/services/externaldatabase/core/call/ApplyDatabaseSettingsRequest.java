/*
 * Carries everything needed to apply new database settings: the chosen ACTION, whether to create
 * the database, connection details and an optional progress listener. Every setter returns this,
 * so a request can be built in one chained expression. Nothing is validated, so action, type, port
 * and the strings may still be null when read. toString prints all fields after a line break but
 * sends the password through a RenderingUtils helper first.
 */
package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.RenderingUtils;

/**
 * Important: see {@link RenderingUtils#obfuscate(String)} when outputting password to  logs
 */
public class ApplyDatabaseSettingsRequest {

    /**
     * define action
     *
     * @see ACTION
     */
    private ACTION action;

    /**
     * create database service will try
     */
    private boolean createDatabase;

    private CommonConstants.DATABASE_TYPE type;
    private String host;
    /**
     * This is a boxed Integer, so an unset port reads as null rather than 0, and callers that
     * unbox it must check for null first.
     */
    private Integer port;
    private String databaseName;
    private String username;
    private String password;

    /**
     * The listener is only held and printed here; this class never invokes it.
     */
    private ProgressListener progressListener;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null host prints as host='null' and an
        // empty one as host=''. The listener prints through its own toString.
        return "ApplyDatabaseSettingsRequest{" +
                "\naction=" + action +
                ", createDatabase=" + createDatabase +
                ", type=" + type +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + RenderingUtils.obfuscate(password) + '\'' +
                ", progressListener=" + progressListener +
                '}';
    }

// ------------------------ GETTERS ------------------------

    public ACTION getAction() {
        return action;
    }

    public boolean isCreateDatabase() {
        return createDatabase;
    }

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

// -------------------------- ENUMERATIONS --------------------------

    public enum ACTION {
        SWITCH, MIGRATE, UPDATE
    }

// -------------------------- OTHER METHODS --------------------------

    /**
     * define action
     *
     * @see ACTION
     */
    public ApplyDatabaseSettingsRequest setAction(ACTION action) {
        // Without this call, action stays null, since the field has no default.
        this.action = action;
        return this;
    }

    public ApplyDatabaseSettingsRequest setCreateDatabase(boolean createDatabase) {
        this.createDatabase = createDatabase;
        return this;
    }

    public ApplyDatabaseSettingsRequest setType(CommonConstants.DATABASE_TYPE type) {
        this.type = type;
        return this;
    }

    public ApplyDatabaseSettingsRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public ApplyDatabaseSettingsRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public ApplyDatabaseSettingsRequest setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public ApplyDatabaseSettingsRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public ApplyDatabaseSettingsRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public ApplyDatabaseSettingsRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
