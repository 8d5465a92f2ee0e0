/*
 * Groups three enums used in CRM bundles. The private constructor keeps this holder class from
 * being instantiated.
 */
package com.company.product.api.support.crmBundle;

/**
 * Names used in registration (CRM) bundles.
 */
public final class CrmBundleConstants {

    private CrmBundleConstants() {
    }

    /**
     * How the bundle reaches the server: passed on by the browser, or sent by this server.
     */
    public enum TRANSFER_TYPE {
        BROWSER, SERVER
    }

    /**
     * The first bundle after registration, or the last one.
     */
    public enum ORDER_TYPE {
        INITIAL, LAST
    }

    /**
     * The kinds a bundle can name, with NONE among them.
     */
    public enum HV_TYPE {
        VMWARE, HYPERV, NUTANIX, AWS, OFFICE365, PHYSICAL, NAS, ORACLERMAN, VCLOUD, NONE, VMAGENT, AZURE, WASABI, BACKBLAZE,
        S3_COMPATIBLE, HPE3PAR, HPE_NIMBLE
    }
}
