/*
 * Builds an RMAN script request that runs RESTORE_CONTROLFILE_BACKUP with one parameter, the
 * backup piece in single quotes, plus the caller's stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RestoreDatabaseControlFileRequest extends ExecuteCommandRequest {

    public RestoreDatabaseControlFileRequest(OracleRmanDatabase database, String backupPiece, StopListener stopListener) {
        super(database);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setStopListener(stopListener);
        List<String> params = new ArrayList<>();
        // StringUtils.wrap adds quotes at both ends without checking for existing ones, so
        // /bk/cf01 becomes '/bk/cf01'; a null piece stays null in the list.
        params.add(StringUtils.wrap(backupPiece, "'"));
        setCommand(COMMAND.RESTORE_CONTROLFILE_BACKUP).setParams(params);
    }

}
