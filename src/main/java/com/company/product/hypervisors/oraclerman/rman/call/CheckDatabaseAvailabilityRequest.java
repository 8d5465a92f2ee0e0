/*
 * Builds an RMAN_COMMAND request for a database without setting a command, parameters or stop
 * listener, so all three stay null for the executor.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

public class CheckDatabaseAvailabilityRequest extends ExecuteCommandRequest {

    public CheckDatabaseAvailabilityRequest(OracleRmanDatabase database) {
        super(database);
        setType(COMMAND_TYPE.RMAN_COMMAND);
    }

}
