/*
 * Builds an RMAN script request that runs RESET_INCARNATION with the given incarnation as its
 * single parameter, plus the caller's stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import java.util.ArrayList;
import java.util.List;

public class ResetDatabaseIncarnationRequest extends ExecuteCommandRequest {

    public ResetDatabaseIncarnationRequest(OracleRmanDatabase database, Long incarnation, StopListener stopListener) {
        super(database);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setStopListener(stopListener);
        
        List<String> params = new ArrayList<>();
        // The incarnation must be non-null because toString is called on it; e.g. 4 becomes the
        // parameter list ["4"].
        params.add(incarnation.toString());
        
        setCommand(COMMAND.RESET_INCARNATION).setParams(params);
    }

}
