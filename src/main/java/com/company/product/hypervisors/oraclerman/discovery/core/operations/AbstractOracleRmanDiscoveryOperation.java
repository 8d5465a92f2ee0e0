/*
 * Keeps the stored database record of a discovery item in step with the item's name and with an
 * identifier built from the item's host and database SID. Subclasses inherit the two injected
 * services and call the helper after they apply or roll back edits to an item. The record is
 * written only when one of the two values differs.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDiscoveryItemService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

public class AbstractOracleRmanDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired protected OracleRmanDiscoveryItemService oracleRmanDiscoveryItemService;
    @Autowired protected OracleRmanDatabaseService oracleRmanDatabaseService;


    /**
     * Does nothing if no database record exists for the item yet. The stored name and uuid must be
     * non-null, because equals is called on them. The record is saved only when the name or the
     * rebuilt uuid differs, so an unchanged item causes no write.
     */
    protected void updateDatabaseNameAndUuid(OracleRmanDiscoveryItem di) {
        OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(di);
        if (database != null) {
            String newUuid = OracleRmanUtils.createDatabaseUuid(di.getHost(), di.getDatabaseSid());
            if (!database.getName().equals(di.getName()) || !database.getUuid().equals(newUuid)) {
                database.setName(di.getName())
                        .setUuid(newUuid);
                gr.save(database);
            }
        }
    }

}
