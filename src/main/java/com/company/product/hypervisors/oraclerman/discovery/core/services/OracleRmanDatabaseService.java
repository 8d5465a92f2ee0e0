/*
 * Runs RMAN and sqlplus scripts for one Oracle database through OracleRmanExecuteScriptService and
 * turns their printed output into stored data. discover parses key=value lines into the database's
 * descriptive fields and, when asked, calls discoverSavepoints, which parses a LIST BACKUP listing
 * and merges it into the stored backup sets by key. Both write inside a gr.write block on a
 * reattached instance. The remaining public methods each wrap one script run, and execute turns
 * any exception from that run into OracleRmanDiscoveryServiceException. The static parsers are
 * line-based regular expressions that skip lines they do not recognise, so most unexpected output
 * gives fewer or null values rather than an error.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.hypervisors.oraclerman.discovery.core.call.DiscoverOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.rman.OracleRmanExecuteScriptService;
import com.company.product.hypervisors.oraclerman.rman.call.ApplyDatabaseRetentionPolicyRequest;
import com.company.product.hypervisors.oraclerman.rman.call.BackupDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.DiscoverDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.DiscoverSavepointRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.call.GetDatabaseControlFileBackupRequest;
import com.company.product.hypervisors.oraclerman.rman.call.GetDatabaseControlFileInfoRequest;
import com.company.product.hypervisors.oraclerman.rman.call.GetDatabaseIncarnationRequest;
import com.company.product.hypervisors.oraclerman.rman.call.OpenDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.RecoverDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ResetDatabaseIncarnationRequest;
import com.company.product.hypervisors.oraclerman.rman.call.RestoreDatabaseControlFileRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ShutdownDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ValidateDatabaseBackupRequest;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseInfo;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Oracle database of a discovery item: its discovery from sqlplus, and the RMAN runs on it (backup, retention,
 * listing of backup sets and incarnations, shutdown, open, restore and recovery). The scripts run on the database
 * host through its transporter; what they print is read here.
 */
@Service
public class OracleRmanDatabaseService {

    /**
     * Format of every RMAN time parsed here; parseDate returns null for text in any other format.
     */
    private static final DateTimeFormatter RMAN_DATE = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * "BS Key Type LV Size Device Type Elapsed Time Completion Time" row of a backup set.
     */
    private static final Pattern BACKUP_SET = Pattern.compile("^\\s*(\\d+)\\s+(Full|Incr)\\s+(?:(\\d+)\\s+)?(\\S+)\\s+(DISK|SBT_TAPE)\\s+\\S+\\s+(.+?)\\s*$");
    /**
     * Groups are the piece status, the compression flag and the tag; the tag becomes the savepoint
     * name.
     */
    private static final Pattern PIECE_STATUS = Pattern.compile("Status:\\s*(\\w+)\\s+Compressed:\\s*(\\w+)\\s+Tag:\\s*(\\S+)");
    /**
     * Captures everything after the label except trailing spaces, so a piece name containing
     * spaces stays whole.
     */
    private static final Pattern PIECE_NAME = Pattern.compile("Piece Name:\\s*(\\S.*?)\\s*$");
    /**
     * Groups are the checkpoint SCN and its time; parseBackupSets tries this before the data file
     * row pattern.
     */
    private static final Pattern CHECKPOINT = Pattern.compile("Ckp SCN:\\s*(\\d+)\\s+Ckp time:\\s*(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})");
    /**
     * "File LV Type Ckp SCN Ckp Time" row of a data file in a backup set.
     */
    private static final Pattern DATA_FILE = Pattern.compile("^\\s*\\d+\\s+(?:\\d+\\s+)?(?:Full|Incr)\\s+(\\d+)\\s+(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})");
    /**
     * "DB Key Inc Key DB Name DB ID STATUS Reset SCN Reset Time" row of LIST INCARNATION.
     */
    private static final Pattern INCARNATION = Pattern.compile("^\\s*\\d+\\s+(\\d+)\\s+\\S+\\s+\\d+\\s+(PARENT|ORPHAN|CURRENT)\\s+(\\d+)\\s+(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})");
    /**
     * MULTILINE makes ^ and $ match at every line, so each find yields one line such as
     * LOG_MODE=ARCHIVELOG. Keys must be upper-case letters and underscores, and only trailing
     * spaces are cut from the value.
     */
    private static final Pattern KEY_VALUE = Pattern.compile("^\\s*([A-Z_]+)=(.*?)\\s*$", Pattern.MULTILINE);

    @Autowired
    private GenericResolver gr;

    @Autowired
    private OracleRmanExecuteScriptService oracleRmanExecuteScriptService;

    /**
     * The refresh operation treats a null result as a first discovery and creates the record
     * itself.
     */
    @Transactional(readOnly = true)
    public OracleRmanDatabase getByDi(OracleRmanDiscoveryItem di) {
        return gr.getSingleByAttribute(OracleRmanDatabase.class, null, "discoveryItem", di);
    }

    /**
     * Reads name, version, size, log mode, time zone and open mode of the database; with withSavepoints also its
     * backup sets.
     */
    public OracleRmanDatabase discover(DiscoverOracleRmanDatabaseRequest request, boolean withSavepoints) throws OracleRmanDiscoveryServiceException {
        OracleRmanDatabase database = request.getOracleRmanDatabase();
        ExecuteCommandResponse response = execute(new DiscoverDatabaseRequest(database));
        // A failed script run ends discovery before anything is stored, with the error reason
        // taken from the script output.
        if (response.isFailed()) {
            throw new OracleRmanDiscoveryServiceException(Lang.get("oracle.rman.services.discovery.database.failed", OracleRmanUtils.getErrorReason(response.getOutput())));
        }
        OracleRmanDatabaseInfo info = parseDatabaseInfo(response.getOutput());
        try {
            // Fields are set on the instance reattached inside the write block. The condition is
            // reset to NORMAL on every successful discovery, and any failure inside the block is
            // wrapped in OracleRmanDiscoveryServiceException.
            gr.write(() -> {
                OracleRmanDatabase local = gr.reattach(database);
                local.setDatabaseName(info.getName())
                        .setVersion(info.getVersion())
                        .setSize(info.getSize())
                        .setLogMode(info.getLogMode())
                        .setTimezone(info.getTimezone())
                        .setState(info.getState())
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                local.setCondition(Hierarchical.CONDITION.NORMAL);
                gr.save(local);
            });
        } catch (Exception e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
        // The descriptive fields are written in their own write block before the backup sets are
        // read, in a separate script run with its own write.
        if (withSavepoints) {
            discoverSavepoints(database);
        }
        // Reattached again so the caller gets the state after both writes, including the merged
        // backup sets.
        return gr.reattach(database);
    }

    /**
     * Always includes the backup sets.
     */
    public OracleRmanDatabase refresh(OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
        return discover(new DiscoverOracleRmanDatabaseRequest(database), true);
    }

    /**
     * Replaces the stored backup sets of the database by those RMAN lists now.
     */
    public void discoverSavepoints(OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
        ExecuteCommandResponse response = execute(new DiscoverSavepointRequest(database));
        if (response.isFailed()) {
            throw new OracleRmanDiscoveryServiceException(Lang.get("oracle.rman.services.discovery.savepoint.failed", OracleRmanUtils.getErrorReason(response.getOutput())));
        }
        List<OracleRmanBackupInfo> backups = parseBackupSets(response.getOutput());
        try {
            gr.write(() -> {
                OracleRmanDatabase local = gr.reattach(database);
                // Stored sets are indexed by RMAN key, so a set listed again keeps its existing
                // entity and only has its fields rewritten.
                Map<String, OracleRmanDatabaseSavepoint> known = new HashMap<>();
                local.getSavepoints().forEach(s -> known.put(s.getKey(), s));
                List<OracleRmanDatabaseSavepoint> savepoints = new ArrayList<>();
                for (OracleRmanBackupInfo backup : backups) {
                    // getOrDefault builds a new savepoint for every listed backup, but that new
                    // object is used only for keys not yet stored.
                    OracleRmanDatabaseSavepoint savepoint = known.getOrDefault(backup.getKey(), new OracleRmanDatabaseSavepoint());
                    savepoint.setKey(backup.getKey())
                            .setName(backup.getName())
                            .setBackupType(backup.getBackupType())
                            .setStatus(backup.getStatus())
                            .setDeviceType(backup.getDeviceType())
                            .setLevel(backup.getLevel())
                            .setCompressed(backup.getCompressed())
                            .setScn(backup.getScn())
                            .setScnTime(backup.getScnTime())
                            .setSize(backup.getSize())
                            .setBackupPiece(backup.getBackupPiece())
                            .setDatabase(local);
                    savepoints.add(savepoint);
                }
                // Dropping the stored sets RMAN no longer lists and then appending the new ones
                // keeps existing entities in place. For example, stored keys 10 and 11 with a
                // listing of 11 and 12 leave 11, updated, and add 12.
                local.getSavepoints().retainAll(savepoints);
                savepoints.stream().filter(s -> !local.getSavepoints().contains(s)).forEach(local.getSavepoints()::add);
                // Ordered by checkpoint time, oldest first; a set without a time is treated as
                // equal to any other.
                local.getSavepoints().sort((a, b) -> a.getScnTime() == null || b.getScnTime() == null ? 0 : a.getScnTime().compareTo(b.getScnTime()));
                gr.save(local);
            });
        } catch (Exception e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }

    /**
     * The completion of the newest level 0 (or full) backup set stored for the database, or null.
     */
    @Transactional(readOnly = true)
    public DateTime getLastFullBackupDate(OracleRmanDatabase database) {
        DateTime last = null;
        for (OracleRmanDatabaseSavepoint savepoint : gr.reattach(database).getSavepoints()) {
            // A set counts as full when its type is Full or when it is an incremental of level 0.
            // Incr sets of level 1 and above are never considered, and sets without a time are
            // skipped.
            boolean full = OracleRmanDatabaseSavepoint.BACKUP_TYPE.FULL == savepoint.getBackupType() || Integer.valueOf(0).equals(savepoint.getLevel());
            if (full && savepoint.getScnTime() != null && (last == null || savepoint.getScnTime().isAfter(last))) {
                last = savepoint.getScnTime();
            }
        }
        return last;
    }

    /**
     * This and the other action methods below return the response as is. A script that ran but
     * failed comes back with isFailed set, not as an exception, so callers must check it.
     */
    public ExecuteCommandResponse backupDatabase(OracleRmanDatabase database, boolean backupArchiveLog, boolean truncateArchiveLog, String backupTag,
                                                 boolean fullBackup, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        return execute(new BackupDatabaseRequest(database, backupArchiveLog, truncateArchiveLog, backupTag, fullBackup, stopListener));
    }

    public ExecuteCommandResponse applyDatabaseRetentionPolicy(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        return execute(new ApplyDatabaseRetentionPolicyRequest(database, stopListener));
    }

    public ExecuteCommandResponse shutdownDatabase(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        return execute(new ShutdownDatabaseRequest(database, stopListener));
    }

    public ExecuteCommandResponse openDatabase(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        return execute(new OpenDatabaseRequest(database, stopListener));
    }

    public ExecuteCommandResponse resetIncarnationDatabase(OracleRmanDatabase database, Long incarnation, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        return execute(new ResetDatabaseIncarnationRequest(database, incarnation, stopListener));
    }

    public ExecuteCommandResponse validateRestoreDatabase(OracleRmanDatabase database, Long recoverScn, Long currentIncarnationKey, Long resetIncarnationKey,
                                                          StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        return execute(new ValidateDatabaseBackupRequest(database, recoverScn, currentIncarnationKey, resetIncarnationKey, stopListener));
    }

    public ExecuteCommandResponse restoreDatabaseControlFile(OracleRmanDatabase database, String backupPiece, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        return execute(new RestoreDatabaseControlFileRequest(database, backupPiece, stopListener));
    }

    public ExecuteCommandResponse recoverDatabase(OracleRmanDatabase database, Long recoverScn, Long currentIncarnationKey, Long resetIncarnationKey,
                                                  StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        return execute(new RecoverDatabaseRequest(database, recoverScn, currentIncarnationKey, resetIncarnationKey, stopListener));
    }

    public List<OracleRmanDatabaseIncarnation> getDatabaseIncarnations(OracleRmanDatabase database, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        ExecuteCommandResponse response = execute(new GetDatabaseIncarnationRequest(database, stopListener));
        if (response.isFailed()) {
            throw new OracleRmanDiscoveryServiceException(Lang.get("oracle.rman.services.incarnation.failed", OracleRmanUtils.getErrorReason(response.getOutput())));
        }
        // Unlike the action methods, a failed run here becomes an exception.
        return parseIncarnations(response.getOutput());
    }

    /**
     * The backups of the control file, with the piece each is in.
     */
    public List<OracleRmanBackupInfo> getControlFileDatabaseBackups(OracleRmanDatabase database, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        // Parsed with the same backup set parser as discoverSavepoints, so each entry carries the
        // set key, tag and backup piece.
        ExecuteCommandResponse response = execute(new GetDatabaseControlFileBackupRequest(database, stopListener));
        if (response.isFailed()) {
            throw new OracleRmanDiscoveryServiceException(Lang.get("oracle.rman.services.control.file.failed", OracleRmanUtils.getErrorReason(response.getOutput())));
        }
        return parseBackupSets(response.getOutput());
    }

    /**
     * The checkpoint SCN of the current control file.
     */
    public Long getLatestControlFileScn(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        ExecuteCommandResponse response = execute(new GetDatabaseControlFileInfoRequest(database, stopListener));
        // Output is parsed before the failure check. A run that failed and a run that printed no
        // CONTROL_FILE_SCN line end in the same exception, and a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        String scn = parseKeyValues(response.getOutput()).get("CONTROL_FILE_SCN");
        if (response.isFailed() || scn == null) {
            throw new OracleRmanDiscoveryServiceException(Lang.get("oracle.rman.services.control.file.failed", OracleRmanUtils.getErrorReason(response.getOutput())));
        }
        return Long.valueOf(scn);
    }

    /**
     * Only exceptions thrown by the call are wrapped; a completed run with a failed status is
     * returned for the caller to inspect.
     */
    private ExecuteCommandResponse execute(ExecuteCommandRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            return oracleRmanExecuteScriptService.executeCommand(request);
        } catch (Exception e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }

    /**
     * Null output gives an empty map. When a key is printed twice, putIfAbsent keeps the first
     * value; for example, SIZE=10 then SIZE=20 gives 10.
     */
    static Map<String, String> parseKeyValues(String output) {
        Map<String, String> values = new HashMap<>();
        if (output != null) {
            Matcher m = KEY_VALUE.matcher(output);
            while (m.find()) {
                values.putIfAbsent(m.group(1), m.group(2));
            }
        }
        return values;
    }

    /**
     * The NAME=, VERSION=, SIZE= (bytes), LOG_MODE=, TIMEZONE= and OPEN_MODE= lines that get-db-info.sql prints.
     */
    static OracleRmanDatabaseInfo parseDatabaseInfo(String output) {
        Map<String, String> values = parseKeyValues(output);
        // A missing OPEN_MODE becomes the empty string, so the state test below never sees null.
        String openMode = values.getOrDefault("OPEN_MODE", "");
        String size = values.get("SIZE");
        // Open mode maps to state as follows: anything starting with READ, such as READ WRITE or
        // READ ONLY, gives OPENED; MOUNTED gives MOUNTED; a missing mode gives CLOSED; any other
        // value gives STARTED. A missing or empty SIZE gives null.
        return new OracleRmanDatabaseInfo()
                .setName(values.get("NAME"))
                .setVersion(values.get("VERSION"))
                .setSize(size == null || size.isEmpty() ? null : Long.valueOf(size.trim()))
                .setLogMode(values.get("LOG_MODE"))
                .setTimezone(values.get("TIMEZONE"))
                .setState(openMode.startsWith("READ") ? OracleRmanDatabase.STATE.OPENED : openMode.equals("MOUNTED") ? OracleRmanDatabase.STATE.MOUNTED
                        : openMode.isEmpty() ? OracleRmanDatabase.STATE.CLOSED : OracleRmanDatabase.STATE.STARTED);
    }

    /**
     * The backup sets of a LIST BACKUP listing: the set row (key, type, level, size, device), then its piece
     * (status, compression, tag, piece name) and its checkpoint (SCN and time of its first data file, or of the
     * control file it holds).
     */
    static List<OracleRmanBackupInfo> parseBackupSets(String output) {
        List<OracleRmanBackupInfo> result = new ArrayList<>();
        if (output == null) {
            return result;
        }
        OracleRmanBackupInfo current = null;
        // Splitting on LF or CRLF makes listings with either line ending parse the same.
        for (String line : output.split("\\r?\\n")) {
            Matcher m = BACKUP_SET.matcher(line);
            // A set row starts a new record. Its completion time becomes a first scnTime, which
            // the checkpoint time replaces when one follows.
            if (m.find()) {
                // For example, a row of 12 Incr 1 1.50M DISK 00:00:05 and a time gives key 12,
                // INCR, level 1, 1572864 bytes and device DISK.
                current = new OracleRmanBackupInfo()
                        .setKey(m.group(1))
                        .setBackupType("Full".equals(m.group(2)) ? OracleRmanDatabaseSavepoint.BACKUP_TYPE.FULL : OracleRmanDatabaseSavepoint.BACKUP_TYPE.INCR)
                        .setLevel(m.group(3) == null ? null : Integer.valueOf(m.group(3)))
                        .setSize(parseSize(m.group(4)))
                        .setDeviceType(OracleRmanDatabaseSavepoint.DEVICE_TYPE.valueOf(m.group(5)))
                        .setScnTime(parseDate(m.group(6)));
                result.add(current);
                continue;
            }
            // Piece and checkpoint lines before the first set row belong to no set and are
            // skipped.
            if (current == null) {
                continue;
            }
            // Piece patterns are tried before checkpoint patterns. Later lines overwrite earlier
            // values, so in a set with several pieces the last status, tag and piece name win.
            if ((m = PIECE_STATUS.matcher(line)).find()) {
                current.setStatus(parseStatus(m.group(1))).setCompressed("YES".equalsIgnoreCase(m.group(2))).setName(m.group(3));
            } else if ((m = PIECE_NAME.matcher(line)).find()) {
                current.setBackupPiece(m.group(1));
            } else if (current.getScn() == null && ((m = CHECKPOINT.matcher(line)).find() || (m = DATA_FILE.matcher(line)).find())) {
                current.setScn(Long.valueOf(m.group(1))).setScnTime(parseDate(m.group(2)));
            }
        }
        return result;
    }

    static List<OracleRmanDatabaseIncarnation> parseIncarnations(String output) {
        List<OracleRmanDatabaseIncarnation> result = new ArrayList<>();
        if (output == null) {
            return result;
        }
        for (String line : output.split("\\r?\\n")) {
            Matcher m = INCARNATION.matcher(line);
            // The DB key, DB name and DB ID columns are matched but dropped. For example, a row of
            // 1 2 DB 3000 CURRENT 900 and a time yields incarnation key 2, status CURRENT and
            // reset SCN 900.
            if (m.find()) {
                result.add(new OracleRmanDatabaseIncarnation()
                        .setIncKey(Long.valueOf(m.group(1)))
                        .setStatus(OracleRmanDatabaseIncarnation.STATUS.valueOf(m.group(2)))
                        .setResetScn(Long.valueOf(m.group(3)))
                        .setResetTime(parseDate(m.group(4))));
            }
        }
        return result;
    }

    /**
     * Matches the constant names ignoring case, so a status printed in lower case still finds its
     * constant. Any status without a constant, null included, falls back to UNAVAILABLE.
     */
    private static OracleRmanDatabaseSavepoint.STATUS parseStatus(String status) {
        for (OracleRmanDatabaseSavepoint.STATUS s : OracleRmanDatabaseSavepoint.STATUS.values()) {
            if (s.name().equalsIgnoreCase(status)) {
                return s;
            }
        }
        return OracleRmanDatabaseSavepoint.STATUS.UNAVAILABLE;
    }

    /**
     * RMAN sizes such as 512.00K, 1.50M or 2.25G, in bytes.
     */
    static Long parseSize(String size) {
        // Accepts a number with at most one unit letter and no space between them; anything else
        // gives null.
        Matcher m = Pattern.compile("^([\\d.]+)([KMGT]?)$").matcher(size.trim());
        if (!m.find()) {
            return null;
        }
        double value = Double.parseDouble(m.group(1));
        // The unit letter picks the power of 1024: K is 1, M 2, G 3 and T 4. indexOf of an empty
        // suffix is 0, which would give power 1, so the empty case is forced to 0 below. For
        // example, 1.50M is 1.5 × 1024² = 1572864 bytes, 512.00K is 524288, and 300 stays 300.
        int power = "KMGT".indexOf(m.group(2)) + 1;
        return Math.round(value * Math.pow(1024, m.group(2).isEmpty() ? 0 : power));
    }

    /**
     * Returns null for null text and for text not in RMAN_DATE's format instead of throwing, so a
     * set or incarnation with an odd time is still kept, just without a time.
     */
    private static DateTime parseDate(String text) {
        try {
            return text == null ? null : RMAN_DATE.parseDateTime(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
