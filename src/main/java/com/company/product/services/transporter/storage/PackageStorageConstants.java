/*
 * Holds the vocabulary that package requests are built from, plus a list of three dependency file
 * names. The service joins one PACKAGE_TYPE, PACKAGE_OS, PACKAGE_FORM and PACKAGE_ARCHITECTURE
 * name with underscores to form a package key. KEY constants are spelled in that same pattern, so
 * such a string can be turned into a KEY.
 */
package com.company.product.services.transporter.storage;

import java.util.ArrayList;
import java.util.List;

public class PackageStorageConstants {
    /**
     * Public, static and mutable. The static block below fills it once with names equal to the
     * service's NAME_VC_REDIST constants.
     */
    public static List<String> DEPENDENT_FILES_DOWNLOAD_SUPPORTED = new ArrayList<>();
    static {
        DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v90_x64.exe");
        DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v120_x64.exe");
        DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v170_x64.exe");
    }

    public enum PACKAGE_TYPE {
        TRANSPORTER,
        AGENT,
        TRANSPORTER_JAVA
    }

    public enum PACKAGE_FORM {
        INSTALLER,
        ARCHIVE_ZIP,
        ARCHIVE_7Z,
        OVA,
        DISK
    }

    public enum PACKAGE_OS {
        WINDOWS,
        AWS_LINUX,
        LINUX,
        PHYSICAL_LINUX,
        PHYSICAL_WINDOWS
    }

    public enum PACKAGE_ARCHITECTURE {
        x86,
        x86_64,
        arm64
    }

    /**
     * Only these eight combinations exist here. A key such as TRANSPORTER_LINUX_INSTALLER_x86_64
     * has no constant, so KEY.valueOf throws for it.
     */
    public enum KEY {
        TRANSPORTER_LINUX_OVA_x86_64,           // transporter-vmware-linux.ova

        TRANSPORTER_LINUX_DISK_x86_64,          // transporter-nutanix-linux.vmdk

        AGENT_WINDOWS_INSTALLER_x86,                // agent-windows32.exe

        AGENT_LINUX_INSTALLER_x86_64,               // agent-linux.sh

        AGENT_LINUX_INSTALLER_x86,            // agent-linux.sh

        TRANSPORTER_JAVA_WINDOWS_ARCHIVE_7Z_x86_64, // transporter-java-windows.7z

        TRANSPORTER_WINDOWS_ARCHIVE_7Z_x86_64,      // transporter-windows.7z

        TRANSPORTER_PHYSICAL_WINDOWS_ARCHIVE_7Z_x86_64

    }
}
