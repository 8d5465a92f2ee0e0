/*
 * Defines the catalogue of resource types as an enum whose constants each carry a string value,
 * and groups some of them into name sets for disks, NICs, storages and backups. A type can be
 * looked up by its string value or by a numeric id derived from that value; both lookups scan
 * every constant in turn and return null on no match. The sets hold constant names, while lookups
 * and toString use values, so the two forms must not be mixed where they differ.
 */
package com.company.product.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class ResourceConstants {
    /**
     * Sets are built from getTypeName, which is the enum constant name, not the string value; for
     * these members both are the same text.
     */
    public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(
            TYPE.VDISK.getTypeName(),
            TYPE.SAVEPOINT_DISK.getTypeName()
    );

    public static final Set<String> VIRTUAL_NICS = CollectionUtils.set(
            TYPE.VNIC.getTypeName(),
            TYPE.SAVEPOINT_NIC.getTypeName()
    );

    public static final Set<String> STORAGES = CollectionUtils.set(
            ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName(),
            ResourceConstants.TYPE.BACKUP_REPOSITORY_PHY.getTypeName()
    );

    public static final Set<String> BACKUPS = CollectionUtils.set(
            ResourceConstants.TYPE.BACKUP_OBJECT.getTypeName()
    );

    /**
     * Each constant carries a value that usually equals its name; TWO_FA is the exception, with
     * value 2FA, so getByValue("TWO_FA") returns null while getByValue("2FA") returns TWO_FA.
     */
    public enum TYPE implements HasTypeId {
        UNKNOWN("UNKNOWN"),
        BACKUP_REPOSITORY("BACKUP_REPOSITORY"),
        BACKUP_REPOSITORY_PHY("BACKUP_REPOSITORY_PHY"),
        REPO_MAINTENANCE_EXECUTION("REPO_MAINTENANCE_EXECUTION"),
        BACKUP_OBJECT("BACKUP_OBJECT"),
        BACKUP_OBJECT_PHY("BACKUP_OBJECT_PHY"),
        JOB("JOB"),
        JOB_EXECUTION("JOB_EXECUTION"),
        JOB_EXECUTION_STEP("JOB_EXECUTION_STEP"),
        JOB_OBJECT("JOB_OBJECT"),
        CHILD_JOB_OBJECT("CHILD_JOB_OBJECT"),
        JOB_SUMMARY_OBSERVATION("JOB_SUMMARY_OBSERVATION"),
        SITE_RECOVERY_ACTION("SITE_RECOVERY_ACTION"),
        SITE_RECOVERY_FAILOVER_ACTION_OBJECT("SITE_RECOVERY_FAILOVER_ACTION_OBJECT"),
        SITE_RECOVERY_FAILBACK_ACTION_OBJECT("SITE_RECOVERY_FAILBACK_ACTION_OBJECT"),
        VIRTUAL_CONTAINER("VIRTUAL_CONTAINER"),
        LICENSE("LICENSE"),
        EVENT("EVENT"),
        GROUP("GROUP"),
        USER("USER"),
        SAVEPOINT("SAVEPOINT"),
        SAVEPOINT_DISK("SAVEPOINT_DISK"),
        SAVEPOINT_NIC("SAVEPOINT_NIC"),
        VHOST("VHOST"),
        VDISK("VDISK"),
        VNIC("VNIC"),
        TRANSPORTER("TRANSPORTER"),
        TRANSPORTER_POOL("TRANSPORTER_POOL"),
        TENANT("TENANT"),
        SUPPORT_BUNDLE("SUPPORT_BUNDLE"),
        CERTIFICATE("CERTIFICATE"),
        CREDENTIAL("CREDENTIAL"),
        RE_IP_RULE("RE_IP_RULE"),
        NETWORK_MAPPING("NETWORK_MAPPING"),
        SCAN_SERVER("SCAN_SERVER"),
        AGENT("AGENT"),
        MOUNTED_TARGETS("MOUNTED_TARGETS"),
        PHYSICAL_MACHINE("PHYSICAL_MACHINE"),
        AUTO_UPDATE_EXECUTION("AUTO_UPDATE_EXECUTION"),

        ///////////////////////////////////
        //AUTH_AND_SECURITY
        ///////////////////////////////////
        ROLE("ROLE"),
        AD_GROUP("AD_GROUP"),
        AD_DOMAIN("AD_DOMAIN"),

        ///////////////////////////////////
        // Tape devices
        ///////////////////////////////////
        TAPE_DEVICE("TAPE_DEVICE"),
        TAPE_STANDALONE_DRIVE("TAPE_STANDALONE_DRIVE"),
        TAPE_LIBRARY("TAPE_LIBRARY"),
        TAPE_LIBRARY_CHANGER("TAPE_LIBRARY_CHANGER"),
        TAPE_LIBRARY_DRIVE("TAPE_LIBRARY_DRIVE"),
        TAPE_LIBRARY_SLOT("TAPE_LIBRARY_SLOT"),
        TAPE_LIBRARY_NORMAL_SLOT("TAPE_LIBRARY_NORMAL_SLOT"),
        TAPE_LIBRARY_MAIL_SLOT("TAPE_LIBRARY_MAIL_SLOT"),
        TAPE_CARTRIDGE("TAPE_CARTRIDGE"),
        TAPE_LOCATION("TAPE_LOCATION"),
        TAPE_MEDIA_POOL("TAPE_MEDIA_POOL"),


        SELF_BACKUP_EXECUTION("SELF_BACKUP_EXECUTION"),


        TWO_FA("2FA"),

        /////////////////////////////////
        // Automation
        /////////////////////////////////
        AUTOMATION_WORKFLOW("AUTOMATION_WORKFLOW"),
        RUN_SHELL_SCRIPT_ACTION("RUN_SHELL_SCRIPT_ACTION"),


        /////////////////////////////////
        // Monitoring
        /////////////////////////////////
        ALERT_TEMPLATE("ALERT_TEMPLATE"),
        ALERT_HISTORY("ALERT_HISTORY"),
        MONITORING_REPORT("MONITORING_REPORT"),
        MONITORING_REPORT_GROUP("MONITORING_REPORT_GROUP"),
        MONITORING_REPORT_OBJECT("MONITORING_REPORT_OBJECT"),
        MONITORING_REPORT_CONTAINER("MONITORING_REPORT_CONTAINER"),

        /////////////////////////////////
        // Transporter
        /////////////////////////////////
        PENDING_TRANSPORTER_REQUEST("PENDING_TRANSPORTER_REQUEST")
        ;


        /**
         * The string form of the type, returned by toString and getValue and hashed into
         * getTypeUuid.
         */
        String value;
        TYPE(String value){
            this.value = value;
        }

        public String toString(){
            return value;
        }

        public String getValue() {
            return value;
        }

        /**
         * An overload taking a String, not an override of Object.equals, so it runs only when the
         * argument's static type is String; comparing with a TYPE still uses identity.
         */
        public boolean equals(String val){
            return value.equals(val);
        }

        /**
         * Returns the first constant whose value equals t; a null or unknown t returns null rather
         * than throwing.
         */
        public static TYPE getByValue(String t){
            for(TYPE type : TYPE.values()){
                if(type.getValue().equals(t)) return type;
            }
            return null;
        }

        /**
         * Matches on the hash-derived id; a null or unknown id returns null, and if two values
         * ever hashed alike the one declared first would win.
         */
        public static TYPE getByTypeUuid(Long typeUuid) {
            for (TYPE type : TYPE.values()) {
                if (type.getTypeUuid().equals(typeUuid)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * The id is the value's String.hashCode widened to long, so it always lies within int
         * range and is the same on every run, because that hash is fixed by the Java spec.
         */
        public Long getTypeUuid() {
            return (long) value.hashCode();
        }

        /**
         * Returns the constant name, which is what the static sets above contain.
         */
        public String getTypeName() {
            return name();
        }
    }
}
