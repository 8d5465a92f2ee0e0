/*
 * Checks the parsers of OracleRmanDatabaseService against fixed RMAN and SQL*Plus text, and checks
 * the shell line that LinuxOracleRmanExecuteScriptService builds to run RMAN as the OS user.
 * parseBackupSets turns a backup set listing into one OracleRmanBackupInfo per set.
 * parseIncarnations turns the incarnation table into rows with a status and a reset SCN.
 * parseDatabaseInfo reads KEY=VALUE lines into a database state and size. Each parser test passes
 * its text straight to a static method, with no database involved.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.rman.LinuxOracleRmanExecuteScriptService;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;

import java.util.List;

import org.junit.Test;

/**
 * The Oracle backup and recovery jobs read the state of a database from what RMAN and SQL*Plus print: the backup sets
 * become savepoints (their SCN is the recovery target), the incarnations decide the reset before a recovery.
 */
public class OracleRmanDatabaseServiceTest {

    /**
     * Three sets in RMAN's layout. Set 7 is full, with two data files at the same checkpoint SCN.
     * Set 8 is incremental level 1, and its data file table has no dashed rule. Set 9 holds only a
     * control file and has no dashed rule under its header. The parser is therefore checked on
     * rows that do not follow a rule.
     */
    private static final String LIST_BACKUP = String.join("\n",
            "List of Backup Sets",
            "===================",
            "",
            "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
            "------- ---- -- ---------- ----------- ------------ -------------------",
            "7       Full    1.50G      DISK        00:01:02     2024-03-01 10:15:00",
            "        BP Key: 7   Status: AVAILABLE  Compressed: NO  Tag: TAG_FULL",
            "        Piece Name: /u01/backup/db_7_1.bkp",
            "  List of Datafiles in backup set 7",
            "  File LV Type Ckp SCN    Ckp Time            Name",
            "  ---- -- ---- ---------- ------------------- ----",
            "  1       Full 1234567    2024-03-01 10:14:00 /u01/oradata/system01.dbf",
            "  2       Full 1234567    2024-03-01 10:14:00 /u01/oradata/sysaux01.dbf",
            "",
            "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
            "------- ---- -- ---------- ----------- ------------ -------------------",
            "8       Incr 1  512.00K    DISK        00:00:05     2024-03-02 10:15:00",
            "        BP Key: 8   Status: EXPIRED  Compressed: YES  Tag: TAG_INCR",
            "        Piece Name: /u01/backup/db_8_1.bkp",
            "  List of Datafiles in backup set 8",
            "  File LV Type Ckp SCN    Ckp Time            Name",
            "  1    1  Incr 1240000    2024-03-02 10:14:30 /u01/oradata/system01.dbf",
            "",
            "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
            "9       Full    10.00M     DISK        00:00:01     2024-03-02 10:16:00",
            "        BP Key: 9   Status: AVAILABLE  Compressed: NO  Tag: TAG_CF",
            "        Piece Name: /u01/backup/c-123-20240302-00",
            "  Control File Included: Ckp SCN: 1240100      Ckp time: 2024-03-02 10:15:59");

    @Test
    public void backupSetsCarryTheirTypeSizePieceAndFirstCheckpoint() {
        List<OracleRmanBackupInfo> sets = OracleRmanDatabaseService.parseBackupSets(LIST_BACKUP);

        assertEquals(3, sets.size());
        OracleRmanBackupInfo full = sets.get(0);
        assertEquals("7", full.getKey());
        assertEquals(OracleRmanDatabaseSavepoint.BACKUP_TYPE.FULL, full.getBackupType());
        // The LV column of a full set is blank, so its level stays null; set 8 has 1 there.
        assertNull(full.getLevel());
        // Sizes are read in binary units: 1.50G is 1.5 × 2^30 = 1610612736 bytes, and the 512.00K
        // of set 8 is 512 × 1024 = 524288.
        assertEquals(Long.valueOf(1610612736L), full.getSize());
        assertEquals(OracleRmanDatabaseSavepoint.STATUS.AVAILABLE, full.getStatus());
        // The name of a set is the tag printed on its BP Key line.
        assertEquals("TAG_FULL", full.getName());
        assertEquals("/u01/backup/db_7_1.bkp", full.getBackupPiece());
        // Both data file rows of set 7 carry Ckp SCN 1234567, which becomes the SCN of the set.
        assertEquals(Long.valueOf(1234567L), full.getScn());

        OracleRmanBackupInfo incr = sets.get(1);
        assertEquals(OracleRmanDatabaseSavepoint.BACKUP_TYPE.INCR, incr.getBackupType());
        assertEquals(Integer.valueOf(1), incr.getLevel());
        assertEquals(Long.valueOf(524288L), incr.getSize());
        assertEquals(OracleRmanDatabaseSavepoint.STATUS.EXPIRED, incr.getStatus());
        // Compressed: YES on the BP Key line becomes true.
        assertTrue(incr.getCompressed());
        assertEquals(Long.valueOf(1240000L), incr.getScn());

        // A control file backup has no data file: its SCN is the one of the control file.
        assertEquals(Long.valueOf(1240100L), sets.get(2).getScn());
        // The piece name is taken as printed, even without a .bkp ending.
        assertEquals("/u01/backup/c-123-20240302-00", sets.get(2).getBackupPiece());
    }

    @Test
    public void incarnationsKeepTheirStatusAndResetPoint() {
        // The dashed rule under the header is shorter than both the header and the rows, and each
        // Reset Time value contains a space.
        List<OracleRmanDatabaseIncarnation> incarnations = OracleRmanDatabaseService.parseIncarnations(String.join("\n",
                "List of Database Incarnations",
                "DB Key  Inc Key DB Name  DB ID            STATUS  Reset SCN  Reset Time",
                "------- ------- -------- ---------------- --- ---------- ----------",
                "1       1       ORCL     1620051123       PARENT  1          2023-01-10 08:00:00",
                "2       2       ORCL     1620051123       CURRENT 1920977    2024-02-11 09:30:00"));

        assertEquals(2, incarnations.size());
        assertEquals(OracleRmanDatabaseIncarnation.STATUS.PARENT, incarnations.get(0).getStatus());
        assertEquals(Long.valueOf(2L), incarnations.get(1).getIncKey());
        assertEquals(OracleRmanDatabaseIncarnation.STATUS.CURRENT, incarnations.get(1).getStatus());
        assertEquals(Long.valueOf(1920977L), incarnations.get(1).getResetScn());
    }

    @Test
    public void openModeGivesTheStateOfTheDatabase() {
        // OPEN_MODE=READ WRITE gives OPENED and OPEN_MODE=MOUNTED gives MOUNTED. Output with no
        // OPEN_MODE line, such as an ORA-01034 message, gives CLOSED.
        assertEquals(OracleRmanDatabase.STATE.OPENED,
                OracleRmanDatabaseService.parseDatabaseInfo("NAME=ORCL\nVERSION=19.0.0.0.0\nSIZE=2048\nLOG_MODE=ARCHIVELOG\nOPEN_MODE=READ WRITE").getState());
        assertEquals(OracleRmanDatabase.STATE.MOUNTED, OracleRmanDatabaseService.parseDatabaseInfo("NAME=ORCL\nOPEN_MODE=MOUNTED").getState());
        assertEquals(OracleRmanDatabase.STATE.CLOSED, OracleRmanDatabaseService.parseDatabaseInfo("ORA-01034: ORACLE not available").getState());
        // With READ ONLY the SIZE line is still read, giving 2048.
        assertEquals(Long.valueOf(2048L), OracleRmanDatabaseService.parseDatabaseInfo("SIZE=2048\nOPEN_MODE=READ ONLY").getSize());
    }

    @Test
    public void linuxCommandPassesEachLoginValueAsOneWord() {
        // Both passwords contain a space, so any value left unquoted would split into two shell
        // words.
        OracleRmanDiscoveryItem di = new OracleRmanDiscoveryItem().setOsUsername("oracle").setOsPassword("two words")
                .setDatabaseSid("ORCL").setDbUsername("sys").setDbPassword("pa ss");
        // An anonymous subclass gives the test a method that calls getExecuteScriptCommand with
        // the RMAN command type and the item above.
        var service = new LinuxOracleRmanExecuteScriptService() {
            String line() {
                // Every value is placed in single quotes. The database password is also wrapped in
                // double quotes, written as \" because the whole -c argument is itself
                // double-quoted. The login shell therefore passes rman the single argument sys/"pa
                // ss", with the double quotes kept.
                return getExecuteScriptCommand(OracleRmanConstants.COMMAND_TYPE.RMAN_COMMAND, di, null, null);
            }
        };

        // su reads the OS password from the pipe and hands the quoted text to the login shell of the OS user
        assertEquals("printf '%s\\n' 'two words' | su - 'oracle' -c \"export ORACLE_SID='ORCL'; rman target 'sys'/'\\\"pa ss\\\"'\"",
                service.line());
    }
}
