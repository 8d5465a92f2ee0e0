/*
 * All calls but startSqlRecovery take the session UUID directly; setSqlInstance selects an
 * instance and, unlike the others, declares no checked exception.
 */
package com.company.product.api.services.recovery;

import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.dto.ListDatabasesDto;
import com.company.product.api.services.recovery.dto.ListInstancesDto;

/**
 * Remote API of SqlRecoveryFacade: recovery of SQL Server databases and tables through an agent
 * session.
 */
public interface SqlRecoveryManagement {

    ListInstancesDto listInstances(String sessionUuid) throws RtsItemRecoveryException;

    void setSqlInstance(String sessionUuid, String instance);

    String startSqlRecovery(SqlRecoveryRequest request) throws RtsItemRecoveryException;

    /**
     * The instance is passed again here, next to the session.
     */
    ListDatabasesDto listSqlDatabases(String sessionUuid, String instance) throws RtsItemRecoveryException;
}
