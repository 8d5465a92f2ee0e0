/*
 * Request to restore the system from a savepoint, with a flag to reset custom state and a
 * protection password that may be null. All three values are fixed at construction and have no
 * setters.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.model.Savepoint;

public class StartRestoreSystemRequest extends AsyncSupportedRequest {

    private Savepoint savepoint;
    private boolean resetCustomState;
    private String protectionPassword;

    public StartRestoreSystemRequest(Savepoint savepoint, boolean resetCustomState, @N String protectionPassword) {
        this.savepoint = savepoint;
        this.resetCustomState = resetCustomState;
        this.protectionPassword = protectionPassword;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public boolean isResetCustomState() {
        return resetCustomState;
    }

    public String getProtectionPassword() {
        return protectionPassword;
    }

    /**
     * Reports the password only as encrypted, which is true when it is not null, so its value
     * never reaches the text.
     */
    @Override
    public String toString() {
        return "StartRestoreSystemRequest{\n" +
                "savepoint=" + savepoint +
                "resetCustomState=" + resetCustomState +
                "encrypted=" + (protectionPassword != null) +
                "} " + super.toString();
    }
}
