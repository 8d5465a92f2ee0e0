/*
 * Shared enumerations that name plugin kinds, job kinds, object types that belong to no
 * hypervisor, and the policies for how long a savepoint is kept.
 */
package com.company.product.api.plugin.factory;

/**
 * Constants shared by the host and every plugin.
 */
public class PluginConstants {

    /**
     * Marker of the object-type enums that plugins report (each plugin's Constants.TYPE).
     */
    public interface PluginType {
    }

    /**
     * The kinds of plugin; PluginFactory.createPlugin takes one of these to choose which plugin to
     * build.
     */
    public enum PLUGIN_TYPE {
        VMWARE, AWS, HYPERV, PHYSICAL, NUTANIX, OFFICE365, VCLOUD, NAS, UNIVERSAL
    }

    public enum JOB_TYPE {
        BACKUP, REPLICATION, RECOVERY_BACKUP, RECOVERY_VM, BACKUP_COPY, FLASH_BOOT
    }

    /**
     * Object types that belong to no hypervisor.
     */
    public enum TYPE implements PluginType {
        PENDING_TRANSPORTER_REQUEST
    }

    public enum SAVEPOINT_PROTECTED_POLICY {
        USE_JOB_RETENTION, PROTECT_UNTIL, KEEP_FOREVER
    }
}
