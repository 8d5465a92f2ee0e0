/*
 * Builds a request that runs the GET_INCARNATION command as an RMAN script for one database, with
 * the caller's stop listener and no parameters, so getParams returns null.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

public class GetDatabaseIncarnationRequest extends ExecuteCommandRequest {

    public GetDatabaseIncarnationRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        setStopListener(stopListener);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setCommand(COMMAND.GET_INCARNATION);
    }

}
