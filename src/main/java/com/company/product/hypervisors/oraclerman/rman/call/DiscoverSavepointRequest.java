/*
 * Builds a request that runs the DISCOVER_SAVEPOINT command as an RMAN script; it sets no
 * parameters and no stop listener, so both getters return null.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

public class DiscoverSavepointRequest extends ExecuteCommandRequest {

    public DiscoverSavepointRequest(OracleRmanDatabase database) {
        super(database);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setCommand(COMMAND.DISCOVER_SAVEPOINT);
    }

}
