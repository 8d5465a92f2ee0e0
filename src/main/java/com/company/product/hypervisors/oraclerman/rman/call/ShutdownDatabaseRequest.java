/*
 * Builds a request that runs the SHUTDOWN_DATABASE command as an RMAN script, with the caller's
 * stop listener and no parameters, so getParams returns null.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

public class ShutdownDatabaseRequest extends ExecuteCommandRequest {

    public ShutdownDatabaseRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        setStopListener(stopListener);
        // setType returns the request itself, which lets setCommand be chained.
        setType(COMMAND_TYPE.RMAN_SCRIPT).setCommand(COMMAND.SHUTDOWN_DATABASE);
    }

}
