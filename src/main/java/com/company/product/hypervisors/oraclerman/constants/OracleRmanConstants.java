/*
 * Holds fixed names for the Oracle RMAN integration: the object kinds, database table names, shell
 * command templates for Windows and Linux, and one script file per operation. COMMAND_SCRIPT_MAP
 * ties each COMMAND to a script file name. The .sql or .rman ending of that name matches the SQL
 * or the RMAN template family. All members are static constants or enums, so the class holds no
 * changing state.
 */
package com.company.product.hypervisors.oraclerman.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

public class OracleRmanConstants {

    /**
     * Each constant's string equals its own name, so toString, getValue and getTypeName all return
     * the same text, for example "ORACLE_RMAN_DATABASE".
     */
    public enum TYPE implements HasTypeId {
        ORACLE_RMAN_DATABASE         ("ORACLE_RMAN_DATABASE"),
        ORACLE_RMAN_SAVEPOINT        ("ORACLE_RMAN_SAVEPOINT"),
        ORACLE_RMAN_DATABASE_GROUP   ("ORACLE_RMAN_DATABASE_GROUP"),
        ORACLE_RMAN_DISCOVERY_ITEM("ORACLE_RMAN_DISCOVERY_ITEM");

        String value;
        TYPE(String val) {
            this.value = val;
        }

        @Override
        public String toString() {
            return this.value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        /**
         * This overloads rather than overrides equals, so it runs only when the argument's static
         * type is String. A null val gives false, and comparing two TYPE values still uses enum
         * identity.
         */
        public boolean equals(String val) {
            return this.value.equals(val);
        }

        @Override
        public Long getTypeUuid() {
            // String.hashCode is fixed by the Java specification, so the id is the same on every
            // run. The int is sign-extended, so the result can be negative.
            return (long) this.value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    /**
     * These sets hold type names (name()), not the TYPE constants themselves. A lookup must pass
     * the same string, for example "ORACLE_RMAN_DATABASE".
     */
    public static final Set<String> ORACLE_RMAN_DATABASES = CollectionUtils.set(TYPE.ORACLE_RMAN_DATABASE.getTypeName());
    public static final Set<String> DISCOVERY_ITEMS       = CollectionUtils.set(TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeName());


    /**
     * Table names are literal strings with an "oraclerman_" prefix. Renaming one here changes the
     * table every user of the constant reads and writes.
     */
    public static final String TABLE_DISCOVERY_ITEM                       = "oraclerman_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE                 = "oraclerman_DiscoveryItemsStateInfo";
    public static final String TABLE_DATABASE                             = "oraclerman_Databases";
    public static final String TABLE_DATABASE_GROUP                       = "oraclerman_DatabaseGroups";
    public static final String TABLE_DATABASE_SAVEPOINT                   = "oraclerman_Databases_Savepoints";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO               = "oraclerman_RemoteNodesDeploymentInfo";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO_DISCOVERY_ITEM= "oraclerman_RemoteNodesDeploymentInfoDiscoveryItems";

    public static final String RESOURCE_BASE_FOLDER = "oraclerman/";

    /**
     * The unit of this timeout is set by whatever code reads it, not here.
     */
    public static final int    RMAN_SCRIPT_EXEC_TIMEOUT   = 14400;

    /**
     * Windows cmd template with numbered placeholders: {0} is the ORACLE_SID, {1}/{2} are the
     * sqlplus user and password, and {3} is the script path. The "&" chains the commands, and
     * "echo exit" is piped in so sqlplus ends after the script.
     */
    public static final String SQL_SCRIPT_EXECUTE_COMMAND             = "set ORACLE_SID={0} & echo exit | sqlplus {1}/{2} as sysdba @{3}";
    /**
     * Linux template: {1} is piped to both "sudo -S" and "su", so it serves as the OS password.
     * The script {5} is made readable (644) before the {0} user runs sqlplus with SID {2} and
     * credentials {3}/{4}. The "&&" stops the chain if the chmod fails.
     */
    public static final String SQL_SCRIPT_EXECUTE_COMMAND_LINUX       = "echo {1} | sudo -S chmod 644 {5} && echo {1} | su - {0} -c \"export ORACLE_SID={2} && sqlplus {3}/{4} as sysdba @{5}\"";
    /**
     * {3} runs as a separate command after rman, because cmd's "&" starts it whether or not rman
     * succeeded.
     */
    public static final String RMAN_COMMAND                           = "set ORACLE_SID={0} & echo exit | rman target {1}/{2} & {3}";
    public static final String RMAN_COMMAND_LINUX                     = "echo {1} | su - {0} -c \"export ORACLE_SID={2}; rman target {3}/{4}\"";
    /**
     * Same placeholder order as the Linux SQL template, plus {6} for trailing rman arguments.
     * Under java.text.MessageFormat rules, each doubled single quote yields one literal quote; a
     * lone quote would start quoted text and stop later {N} from being replaced. NLS_LANG and
     * NLS_DATE_FORMAT fix how rman prints text and dates.
     */
    public static final String RMAN_SCRIPT_EXECUTE_COMMAND_LINUX      = "echo {1} | sudo -S chmod 644 {5} && echo {1} | su - {0} -c \"export NLS_LANG=AMERICAN; export NLS_DATE_FORMAT=''YYYY-MM-DD HH24:MI:SS''; export ORACLE_SID={2}; rman target {3}/{4} cmdFile={5} {6}\"";
    /**
     * {4} takes trailing arguments after cmdFile, placed like PARAMS_COMMAND's " USING {0}". That
     * value starts with a space so it can be appended with no separator.
     */
    public static final String RMAN_SCRIPT_EXECUTE_COMMAND            = "set ORACLE_SID={0} & rman target {1}/{2} cmdFile={3} {4}";

    /**
     * Backup levels are kept as strings so they can be put straight into a command text. In RMAN,
     * level 0 is the full base and level 1 holds the changes since it.
     */
    public static final String BACKUP_LEVEL_0 = "0";
    public static final String BACKUP_LEVEL_1 = "1";
    public static final String PARAMS_COMMAND        = " USING {0}";


    /**
     * The three kinds line up with the three template families above: a bare rman command, an rman
     * cmdFile, and a sqlplus script.
     */
    public enum COMMAND_TYPE {
        RMAN_COMMAND, RMAN_SCRIPT, SQL_SCRIPT
    }
    /**
     * There are 21 constants, and each has exactly one entry in COMMAND_SCRIPT_MAP. A new constant
     * needs its own entry there, or the lookup for it finds nothing.
     */
    public enum COMMAND {
        GET_CONFIG, DISCOVER, GET_CONTROL_FILE_INFO,DELETE_OBSOLETE,DISCOVER_SAVEPOINT, SHUTDOWN_DATABASE, OPEN_DATABASE, GET_INCARNATION, RESET_INCARNATION, BACKUP_DIFF_INCREMENTAL,
        BACKUP_DIFF_INCREMENTAL_ARCHIVELOG, BACKUP_DIFF_INCREMENTAL_ARCHIVELOG_TRUNCATE, GET_CONTROLFILE_BACKUP, RESTORE_CONTROLFILE_BACKUP, VALIDATE_BACKUP, VALIDATE_BACKUP_INCARNATION,
        COMPLETE_VALIDATE_BACKUP, COMPLETE_VALIDATE_BACKUP_INCARNATION, RECOVER_DATABASE, RECOVER_DATABASE_INCARNATION, COMPLETE_RECOVER_DATABASE
    };

    public static final String RMAN_SCRIPT_GET_CONFIG                                   = "get-config.rman";
    public static final String SQL_SCRIPT_GET_DB_INFO                                   = "get-db-info.sql";
    public static final String SQL_SCRIPT_GET_CONTROL_FILE_INFO                         = "get-control-file-info.sql";
    /**
     * {0} takes a timestamp. In SimpleDateFormat letters, the no-timezone pattern gives 14 digits.
     * The other pattern adds a hyphen and an RFC 822 offset such as +0000.
     */
    public static final String BACKUP_TAG                                               = "NBR_{0}";
    public static final String BACKUP_TAG_DATE_FORMAT                                   = "yyyyMMdd-HHmmssZ";
    public static final String BACKUP_TAG_DATE_FORMAT_NO_TIMEZONE                       = "yyyyMMddHHmmss";
    public static final String RMAN_SCRIPT_DELETE_OBSOLETE                              = "delete-obsolete.rman";
    public static final String RMAN_SCRIPT_DISCOVER_SAVEPOINT                           = "list-savepoint.rman";
    public static final String RMAN_SCRIPT_SHUTDOWN_DATABASE                            = "shutdown-database.rman";
    public static final String RMAN_SCRIPT_OPEN_DATABASE                                = "open-database.rman";
    public static final String RMAN_SCRIPT_GET_INCARNATION                              = "list-incarnation.rman";
    public static final String RMAN_SCRIPT_RESET_INCARNATION                            = "reset-incarnation.rman";
    public static final String RMAN_SCRIPT_BACKUP_DIFF_INCREMENTAL                      = "backup-diff-incremental.rman";
    public static final String RMAN_SCRIPT_BACKUP_DIFF_INCREMENTAL_ARCHIVELOG           = "backup-diff-incremental-archivelog.rman";
    public static final String RMAN_SCRIPT_BACKUP_DIFF_INCREMENTAL_ARCHIVELOG_TRUNCATE  = "backup-diff-incremental-archivelog-truncate.rman";
    public static final String RMAN_SCRIPT_GET_CONTROLFILE_BACKUP                       = "list-controlfile-backup.rman";
    public static final String RMAN_SCRIPT_RESTORE_CONTROLFILE_BACKUP                   = "restore-controlfile.rman";
    public static final String RMAN_SCRIPT_VALIDATE_BACKUP                              = "validate-backup.rman";
    public static final String RMAN_SCRIPT_VALIDATE_BACKUP_WITH_RESET_INCARNATION       = "validate-backup-incarnation.rman";
    public static final String RMAN_SCRIPT_COMPLETE_VALIDATE_BACKUP                     = "complete-validate-backup.rman";
    public static final String RMAN_SCRIPT_COMPLETE_VALIDATE_BACKUP_WITH_RESET_INCARNATION = "complete-validate-backup-incarnation.rman";
    public static final String RMAN_SCRIPT_COMPLETE_RECOVER_DATABASE                    = "complete-recover-database.rman";
    public static final String RMAN_SCRIPT_RECOVER_DATABASE                             = "recover-database.rman";
    public static final String RMAN_SCRIPT_RECOVER_DATABASE_WITH_RESET_INCARNATION      = "recover-database-incarnation.rman";
    /**
     * The Windows Server 2012 and Windows 8 prefixes are both "6.2", so a prefix check cannot tell
     * those two apart.
     */
    public static final String ORACLE_RMAN_WINDOWS_SERVER_2019_VERSION_PREFIX           = "10.0";
    public static final String ORACLE_RMAN_WINDOWS_SERVER_2012_VERSION_PREFIX           = "6.2";
    public static final String ORACLE_RMAN_WINDOWS_8_VERSION_PREFIX                     = "6.2";

    /**
     * Arguments alternate key, value, key, value. Only DISCOVER and GET_CONTROL_FILE_INFO name
     * .sql scripts; every other entry names an .rman script. The three INCARNATION commands map to
     * the "-incarnation" script variants.
     */
    public static final Map<COMMAND, String> COMMAND_SCRIPT_MAP = CollectionUtils.map(
            COMMAND.GET_CONFIG,                                 RMAN_SCRIPT_GET_CONFIG,
            COMMAND.DISCOVER,                                   SQL_SCRIPT_GET_DB_INFO,
            COMMAND.GET_CONTROL_FILE_INFO,                      SQL_SCRIPT_GET_CONTROL_FILE_INFO,
            COMMAND.DELETE_OBSOLETE,                            RMAN_SCRIPT_DELETE_OBSOLETE,
            COMMAND.DISCOVER_SAVEPOINT,                         RMAN_SCRIPT_DISCOVER_SAVEPOINT,
            COMMAND.SHUTDOWN_DATABASE,                          RMAN_SCRIPT_SHUTDOWN_DATABASE,
            COMMAND.OPEN_DATABASE,                              RMAN_SCRIPT_OPEN_DATABASE,
            COMMAND.GET_INCARNATION,                            RMAN_SCRIPT_GET_INCARNATION,
            COMMAND.RESET_INCARNATION,                          RMAN_SCRIPT_RESET_INCARNATION,
            COMMAND.BACKUP_DIFF_INCREMENTAL,                    RMAN_SCRIPT_BACKUP_DIFF_INCREMENTAL,
            COMMAND.BACKUP_DIFF_INCREMENTAL_ARCHIVELOG,         RMAN_SCRIPT_BACKUP_DIFF_INCREMENTAL_ARCHIVELOG,
            COMMAND.BACKUP_DIFF_INCREMENTAL_ARCHIVELOG_TRUNCATE,RMAN_SCRIPT_BACKUP_DIFF_INCREMENTAL_ARCHIVELOG_TRUNCATE,
            COMMAND.GET_CONTROLFILE_BACKUP,                     RMAN_SCRIPT_GET_CONTROLFILE_BACKUP,
            COMMAND.RESTORE_CONTROLFILE_BACKUP,                 RMAN_SCRIPT_RESTORE_CONTROLFILE_BACKUP,
            COMMAND.VALIDATE_BACKUP,                            RMAN_SCRIPT_VALIDATE_BACKUP,
            COMMAND.VALIDATE_BACKUP_INCARNATION,                RMAN_SCRIPT_VALIDATE_BACKUP_WITH_RESET_INCARNATION,
            COMMAND.COMPLETE_VALIDATE_BACKUP,                   RMAN_SCRIPT_COMPLETE_VALIDATE_BACKUP,
            COMMAND.COMPLETE_VALIDATE_BACKUP_INCARNATION,       RMAN_SCRIPT_COMPLETE_VALIDATE_BACKUP_WITH_RESET_INCARNATION,
            COMMAND.RECOVER_DATABASE,                           RMAN_SCRIPT_RECOVER_DATABASE,
            COMMAND.RECOVER_DATABASE_INCARNATION,               RMAN_SCRIPT_RECOVER_DATABASE_WITH_RESET_INCARNATION,
            COMMAND.COMPLETE_RECOVER_DATABASE,                  RMAN_SCRIPT_COMPLETE_RECOVER_DATABASE

    );

}
