/*
 * Builds the request that runs the DELETE_OBSOLETE command as an RMAN script against one database,
 * with no parameters.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

public class ApplyDatabaseRetentionPolicyRequest extends ExecuteCommandRequest {

    /**
     * The stop listener is stored on the request so whoever executes it can read it back through
     * getStopListener.
     */
    public ApplyDatabaseRetentionPolicyRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        setStopListener(stopListener);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setCommand(COMMAND.DELETE_OBSOLETE);
    }

}
