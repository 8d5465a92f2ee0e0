/*
 * Builds an RMAN script request for recovery, picking one of three commands from which of the SCN
 * and incarnation keys are supplied; the SCN, when present, is always the first parameter.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import java.util.ArrayList;
import java.util.List;

public class RecoverDatabaseRequest extends ExecuteCommandRequest {

    public RecoverDatabaseRequest(OracleRmanDatabase database, Long recoverScn, Long currentIncarnationKey, Long resetIncarnationKey, StopListener stopListener) {
        super(database);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setStopListener(stopListener);
        
        COMMAND command;
        List<String> params = new ArrayList<>();

        if (recoverScn != null) {
            params.add(recoverScn.toString());
        }

        // Without an SCN the current incarnation key becomes the only parameter and must be
        // non-null, or toString throws.
        if (recoverScn == null) {
            command = COMMAND.COMPLETE_RECOVER_DATABASE;
            params.add(currentIncarnationKey.toString());
        } else {
            // A reset key that is zero, negative or null falls back to the plain command, e.g. scn
            // 5000 with reset key 3 gives ["5000", "3"], with reset key 0 just ["5000"].
            if (resetIncarnationKey != null && resetIncarnationKey > 0L) {
                command = COMMAND.RECOVER_DATABASE_INCARNATION;
                params.add(resetIncarnationKey.toString());
            } else {
                command = COMMAND.RECOVER_DATABASE;
            }
        }

        setCommand(command).setParams(params);
    }

}
