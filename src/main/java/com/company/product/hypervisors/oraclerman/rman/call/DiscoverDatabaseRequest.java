/*
 * Builds a request that runs the DISCOVER command as a SQL script; no parameters or stop listener
 * are set, so getParams and getStopListener return null.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

public class DiscoverDatabaseRequest extends ExecuteCommandRequest {

    public DiscoverDatabaseRequest(OracleRmanDatabase database) {
        super(database);
        setType(COMMAND_TYPE.SQL_SCRIPT);
        setCommand(COMMAND.DISCOVER);
    }

}
