/*
 * Builds an RMAN script request for a backup, choosing one of three incremental backup commands
 * from the two archive-log flags, with a level flag and a quoted tag as parameters.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BackupDatabaseRequest extends ExecuteCommandRequest {

    public BackupDatabaseRequest(OracleRmanDatabase database, boolean backupArchiveLog, boolean truncateArchiveLog, String backupTag, boolean fullBackup, StopListener stopListener) {
        super(database);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setStopListener(stopListener);
        
        COMMAND command;
        List<String> params = new ArrayList<>();
        
        // truncateArchiveLog is ignored when backupArchiveLog is false.
        if(backupArchiveLog) {
            command = truncateArchiveLog ? COMMAND.BACKUP_DIFF_INCREMENTAL_ARCHIVELOG_TRUNCATE : COMMAND.BACKUP_DIFF_INCREMENTAL_ARCHIVELOG;
        } else {
            command = COMMAND.BACKUP_DIFF_INCREMENTAL;
        }
        
        // The first parameter is "0" for a full backup, otherwise "1"; the tag follows, so params
        // always has two entries in this order.
        params.add(fullBackup ? "0" : "1");
        // StringUtils.wrap surrounds the tag with single quotes, e.g. nightly becomes 'nightly'; a
        // null tag stays null.
        params.add(StringUtils.wrap(backupTag, "'"));
        
        setCommand(command).setParams(params);
    }

}
