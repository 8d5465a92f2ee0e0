/*
 * Rediscovers a single Oracle RMAN database and records the result as the database's condition.
 * run reattaches the record and asks the database service to discover it. Any failure in discovery
 * is sent to the alerter and turns the condition to INACCESSIBLE instead of propagating. The
 * condition and updated time are then written in a separate resolver write.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.DiscoverOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RefreshOracleRmanDatabaseOperation extends AbstractDiscoveryOperation {

    @Autowired private GenericResolver gr;
    @Autowired private OracleRmanDatabaseService oracleRmanDatabaseService;


    public void run(RefreshOracleRmanDatabaseRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            OracleRmanDatabase database = gr.reattach(request.getOracleRmanDatabase());
            // NORMAL is the default and changes only if discovery throws.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            try {
                DiscoverOracleRmanDatabaseRequest discoveryRequest = new DiscoverOracleRmanDatabaseRequest(database);
                oracleRmanDatabaseService.discover(discoveryRequest, false);
            }
            catch (Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
            }
            // markAs runs after both success and failure, so the updated time always moves
            // forward.
            markAs(database, condition);
        } catch (OracleRmanDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }


    /**
     * The database is reattached inside the write callback, so the condition and timestamp are set
     * on the instance that write persists.
     */
    private void markAs(OracleRmanDatabase oracleRmanDatabase, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            OracleRmanDatabase databaseLocal = gr.reattach(oracleRmanDatabase);
            databaseLocal.setUpdated(DatetimeUtils.getCurrentDatetime())
                         .setCondition(condition);
        });
    }
}
