/*
 * Chained-setter description of a connection change: whether the certificate changed, the changed
 * port, and the installment type, which isUpdate tests.
 */
package com.company.product.services.msp.msp.core.call;

public class MSPConnectionRequest {
    private boolean certificateChanged;
    /**
     * Starts at -1 and stays there until setPortChanged is called.
     */
    private int portChanged = -1;
    private MSPInstallmentType type;

    /**
     * Identity comparison is exact for enum constants; a null type yields false.
     */
    public boolean isUpdate() {
        return MSPInstallmentType.UPDATE == type;
    }

    public boolean isCertificateChanged() {
        return certificateChanged;
    }

    public int getPortChanged() {
        return portChanged;
    }

    public MSPInstallmentType getType() {
        return type;
    }

    public MSPConnectionRequest setCertificateChanged(boolean certificateChanged) {
        this.certificateChanged = certificateChanged;
        return this;
    }

    public MSPConnectionRequest setPortChanged(int portChanged) {
        this.portChanged = portChanged;
        return this;
    }

    public MSPConnectionRequest setType(MSPInstallmentType type) {
        this.type = type;
        return this;
    }

    public enum MSPInstallmentType {
        UPDATE, UNINSTALL, OTHERS
    }
}
