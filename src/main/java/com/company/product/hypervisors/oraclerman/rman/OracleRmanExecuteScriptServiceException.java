/*
 * Checked exception that the Oracle RMAN script services use to wrap any failure; a cause may be
 * nested several levels deep after passing from subclass to base service to dispatcher.
 */
package com.company.product.hypervisors.oraclerman.rman;

public class OracleRmanExecuteScriptServiceException extends Exception {

    public OracleRmanExecuteScriptServiceException() {
    }

    public OracleRmanExecuteScriptServiceException(String message) {
        super(message);
    }

    public OracleRmanExecuteScriptServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleRmanExecuteScriptServiceException(Throwable cause) {
        super(cause);
    }

    public OracleRmanExecuteScriptServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
