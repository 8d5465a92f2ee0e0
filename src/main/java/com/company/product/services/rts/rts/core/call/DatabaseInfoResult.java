/*
 * Wraps either database information or one of two error codes, with failed recording which
 * constructor built the result.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.rts.core.model.DatabaseInfo;

public class DatabaseInfoResult {

    private DatabaseInfo databaseInfo;
    private ERROR error;
    /**
     * Set true only by the ERROR constructor; setError and setDatabaseInfo leave it unchanged. A
     * result built from DatabaseInfo and later given an error still reports isFailed() as false.
     */
    private boolean failed;

    public enum ERROR {
        PERMISSIONS,
        STOPPED_INSTANCE
    }

    public DatabaseInfoResult(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

    public DatabaseInfoResult(ERROR error) {
        this.error = error;
        this.failed = true;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    public DatabaseInfoResult setDatabaseInfo(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
        return this;
    }

    public ERROR getError() {
        return error;
    }

    public DatabaseInfoResult setError(ERROR error) {
        this.error = error;
        return this;
    }

    public boolean isFailed() {
        return failed;
    }
}
