/*
 * Builds a request that runs the GET_CONTROLFILE_BACKUP command as an RMAN script with the
 * caller's stop listener and no parameters, leaving getParams null.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

public class GetDatabaseControlFileBackupRequest extends ExecuteCommandRequest {

    /**
     * The stop listener is passed through unchanged, so a null listener is stored as null.
     */
    public GetDatabaseControlFileBackupRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        setStopListener(stopListener);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setCommand(COMMAND.GET_CONTROLFILE_BACKUP);
    }

}
