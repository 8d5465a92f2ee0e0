/*
 * Builds a request that runs the OPEN_DATABASE command as an RMAN script, with the caller's stop
 * listener and no parameters.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

public class OpenDatabaseRequest extends ExecuteCommandRequest {

    public OpenDatabaseRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        setStopListener(stopListener);
        
        // Chaining works because setType returns the request itself; the order of the two setters
        // does not matter.
        setType(COMMAND_TYPE.RMAN_SCRIPT).setCommand(COMMAND.OPEN_DATABASE);
    }

}
