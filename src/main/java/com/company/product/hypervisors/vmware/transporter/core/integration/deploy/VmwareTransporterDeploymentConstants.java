/*
 * Shared string constants for VMware transporter deployment: two file names and a disk type value.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy;

public class VmwareTransporterDeploymentConstants {
    /*
     * VA files
     */
    public static final String FILE_PASSWORD = "password.txt";
    public static final String FILE_METADATA = "metadata.txt";
    public static final String VA_DISK_TYPE = "thin";
}
