/*
 * Holds the internal enums for search categories and backup storage. The facade and service
 * convert API categories into CATEGORY before they look up integrations.
 */
package com.company.product.services.globalsearch;

public class GlobalSearchConstants {

    public enum CATEGORY {
        BACKUP,
        REPLICA,
        JOB_GROUP,
        PROTECTED_ITEM,
        UNPROTECTED_ITEM,
        BACKUP_REPOSITORY,
        TRANSPORTER,
        VM_AGENT,
        PHYSICAL_MACHINE_AGENT,
        TAPE_DEVICE,
        TAPE_CARTRIDGE,
        FILE_SYSTEM
    }

    public enum BACKUP_STORAGE {
        REPOSITORY,
        TAPE
    }
}
