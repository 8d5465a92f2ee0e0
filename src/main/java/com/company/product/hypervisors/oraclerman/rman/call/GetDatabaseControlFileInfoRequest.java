/*
 * Builds a request that runs the GET_CONTROL_FILE_INFO command as a SQL script rather than an RMAN
 * script, carrying the caller's stop listener and no parameters.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

public class GetDatabaseControlFileInfoRequest extends ExecuteCommandRequest {

    public GetDatabaseControlFileInfoRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        setStopListener(stopListener);
        // getParams stays null since no parameters are set.
        setType(COMMAND_TYPE.SQL_SCRIPT);
        setCommand(COMMAND.GET_CONTROL_FILE_INFO);
    }

}
