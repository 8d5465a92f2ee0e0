/*
 * Holds the LOCK_REASON enum naming why a lock is taken; each constant carries a string value read
 * through getValue.
 */
package com.company.product.services.util.lock;

public final class LockingConstants {

    /**
     * Private constructor: the class only holds the nested enum and is never instantiated.
     */
    private LockingConstants() {}

    /**
     * The string values are not derived from the constant names and sometimes differ in more than
     * case, for example FLASH_BOOT is flashvmBoot, INJECT_KEY is injectKeyTransporter and
     * RECOVERY_VMS_FROM_TAPE is recoveryFromTapeJobRun, so convert with getValue and match on the
     * value, not name().
     */
    public enum LOCK_REASON {
        /**
         * General operations on any object, each valued as its lower-case verb.
         */
        CREATE("create"),
        IMPORT("import"),
        EDIT("edit"),
        DELETE("delete"),
        ENABLE("enable"),
        DISABLE("disable"),
        REFRESH("refresh"),
        DISCOVER("discover"),
        ROLLBACK("rollback"),
        SEND("send"),
        RUN("run"),
        /**
         * Job execution reasons, most ending in JobRun in their value; FLASH_BOOT,
         * SITE_RECOVERY_ACTION and GRANULAR_RECOVERY do not.
         */
        BACKUP_JOB_RUN("backupJobRun"),
        REPLICATION_JOB_RUN("replicationJobRun"),
        REAL_TIME_REPLICATION_JOB_RUN("realtimeReplicationJobRun"),
        BACKUP_COPY_JOB_RUN("backupCopyJobRun"),
        RECOVERY_JOB_RUN("recoveryJobRun"),
        REPLICA_FAILOVER_JOB_RUN("replicaFailoverJobRun"),
        REALTIME_REPLICA_FAILOVER_JOB_RUN("realtimeReplicaFailoverJobRun"),
        REPLICA_FAILBACK_JOB_RUN("replicaFailbackJobRun"),
        FLASH_BOOT("flashvmBoot"),
        SITE_RECOVERY_ACTION("siteRecoveryAction"),
        GRANULAR_RECOVERY("granularRecovery"),
        /**
         * Some values run words together in lower case, such as applyict for APPLY_ICT and
         * selfhealing for SELF_HEALING.
         */
        APPLY_ICT("applyict"),
        REMOVE_TRANSPORTER_INFO("removeTransporterInfo"),
        MERGE_ESX("mergeEsx"),
        RECOVERY_VMS_FROM_TAPE("recoveryFromTapeJobRun"),
        EDIT_RUNNING_JOB("editRunningJob"),
        BARE_METAL_RECOVERY("bareMetalRecovery"),
        MERGE_JOB("mergeJob"),
        /**
         * Backup repository reasons carry a BackupRepository suffix in their values.
         */
        EDIT_BACKUP_REPOSITORY("editBackupRepository"),
        DELETE_BACKUP_REPOSITORY("deleteBackupRepository"),
        REFRESH_BACKUP_REPOSITORY("refreshBackupRepository"),
        DISCOVER_BACKUP_REPOSITORY("discoverBackupRepository"),
        ATTACH("attach"),
        DETACH("detach"),
        SELF_HEALING("selfhealing"),
        BACKUP_VERIFICATION("backupVerification"),
        SPACE_RECLAIM("spaceReclaim"),
        REPAIR("repair"),
        RESIZE("resize"),
        CREATE_BACKUP_OBJECT("createBackupObject"),
        REFRESH_BACKUP_OBJECT("refreshBackupObject"),
        DELETE_BACKUP_OBJECT("deleteBackupObject"),
        APPLY_RETENTION("applyRetention"),
        BACKUP_OBJECT_VERIFICATION("backupObjectVerification"),
        REPAIR_BACKUP_OBJECT("repairBackupObject"),
        CREATE_SAVEPOINT("createSavepoint"),
        DELETE_SAVEPOINT("deleteSavepoint"),
        LOCK_SAVEPOINT("lockSavepoint"),
        EDIT_SAVEPOINT_METADATA("editSavepointMetadata"),
        /**
         * Transporter reasons: the first seven values end in Transporter, while those from
         * CHANGE_TRANSPORTER_PORT on follow the constant's word order.
         */
        DEPLOY_TRANSPORTER("deployTransporter"),
        EDIT_TRANSPORTER("editTransporter"),
        DELETE_TRANSPORTER("deleteTransporter"),
        DISCOVER_TRANSPORTER("discoverTransporter"),
        START_TRANSPORTER("startTransporter"),
        STOP_TRANSPORTER("stopTransporter"),
        UPGRADE_TRANSPORTER("upgradeTransporter"),
        CHANGE_TRANSPORTER_PORT("changeTransporterPort"),
        CHECK_TRANSPORTER_AVAILABILITY("checkTransporterAvailability"),
        COLLECT_TRANSPORTER_LOGS("collectTransporterLogs"),
        COLLECT_TRANSPORTER_REPOSITORY_METADATA("collectTransporterRepositoryMetadata"),
        INJECT_KEY("injectKeyTransporter"),
        EXPORT_BACKUP("exportBackup"),
        AGENT_SESSION("agentSession"),
        BACKUP_SYSTEM("backupSystem"),
        METHOD_INVOCATION_RATE_LIMIT("methodInvocationRateLimit"),
        /**
         * Tape device reasons end in TapeDevice and tape cartridge reasons in TapeCartridge;
         * CLEAN_DRIVE is cleanDrive.
         */
        DISCOVER_TAPE_DEVICE("discoverTapeDevice"),
        REFRESH_TAPE_DEVICE("refreshTapeDevice"),
        EDIT_TAPE_DEVICE("editTapeDevice"),
        DELETE_TAPE_DEVICE("deleteTapeDevice"),
        ATTACH_TAPE_DEVICE("attachTapeDevice"),
        DETACH_TAPE_DEVICE("detachTapeDevice"),
        SCAN_TAPE_CARTRIDGE("scanTapeCartridge"),
        CHANGE_SLOT_TAPE_CARTRIDGE("changeSlotTapeCartridge"),
        LOAD_TAPE_CARTRIDGE("loadTapeCartridge"),
        UNLOAD_TAPE_CARTRIDGE("unloadTapeCartridge"),
        ERASE_TAPE_CARTRIDGE("eraseTapeCartridge"),
        MARK_AS_FREE_TAPE_CARTRIDGE("markAsFreeTapeCartridge"),
        INIT_TAPE_CARTRIDGE("initTapeCartridge"),
        CLEAN_DRIVE("cleanDrive"),
        BMR_CHECK_CONNECTION("bmrCheckConnection"),
        BMR_CHECK_PATH("bmrCheckPath"),
        BMR_CREATE_BOOTABLE_MEDIA("bmrCreateBootableMedia"),
        GET_NOTIFICATION("getNotification"),
        /**
         * The last constant ends the list with a semicolon so the field, constructor and getter
         * can follow; new reasons go before it.
         */
        SEARCH_FILE_INDEXING("searchFileIndexing");
        

        /**
         * Set once by the constructor for each constant and returned unchanged by getValue.
         */
        String value;

        LOCK_REASON(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
