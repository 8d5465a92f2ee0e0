/*
 * Builds an RMAN script request for backup validation, choosing one of four commands from the SCN,
 * the database's open state and the reset incarnation; the SCN, when given, always comes first in
 * the parameters.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import java.util.ArrayList;
import java.util.List;

public class ValidateDatabaseBackupRequest extends ExecuteCommandRequest {

    public ValidateDatabaseBackupRequest(OracleRmanDatabase database, Long recoverScn, Long currentIncarnation, Long resetIncarnation, StopListener stopListener) {
        super(database);
        setType(COMMAND_TYPE.RMAN_SCRIPT);
        setStopListener(stopListener);
        
        COMMAND command;
        List<String> params = new ArrayList<>();

        if (recoverScn != null) {
            params.add(recoverScn.toString());
        }

        if (recoverScn == null) {
            // The database must be non-null here; an open database gets an empty parameter list, a
            // closed one gets the current incarnation, which then must be non-null.
            if (database.isDatabaseOpen()) {
                command = COMMAND.COMPLETE_VALIDATE_BACKUP;
            } else {
                command = COMMAND.COMPLETE_VALIDATE_BACKUP_INCARNATION;
                params.add(currentIncarnation.toString());
            }
        } else {
            // Example: scn 7000, reset 2, current 5 gives ["7000", "2", "5"]; with reset 0 or null
            // it gives just ["7000"].
            if (resetIncarnation != null && resetIncarnation > 0L) {
                command = COMMAND.VALIDATE_BACKUP_INCARNATION;
                params.add(resetIncarnation.toString());
                params.add(currentIncarnation.toString());
            } else {
                command = COMMAND.VALIDATE_BACKUP;
            }
        }

        setCommand(command).setParams(params);
    }

}
