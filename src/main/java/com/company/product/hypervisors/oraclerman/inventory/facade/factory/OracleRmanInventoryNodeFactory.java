/*
 * Turns discovered Oracle RMAN model objects (database groups, discovery items, databases and
 * savepoints) into inventory node DTOs, with one overloaded create per model type. Database nodes
 * carry a set of licensing ids and two savepoint flags. Only when extended info is requested do
 * they also embed an array of savepoint nodes, each built by the savepoint overload. The
 * fillInExtendedInfo flag is read only by the database overload.
 */
package com.company.product.hypervisors.oraclerman.inventory.facade.factory;

import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanDatabaseGroupNodeDto;
import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanDatabaseNodeDto;
import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanDatabaseSavepointNodeDto;
import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanExtendedNodeInfo;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class OracleRmanInventoryNodeFactory extends AbstractInventoryNodeFactory {
    protected InventoryNode create(OracleRmanDatabaseGroup group, boolean fillInExtendedInfo) {
        OracleRmanDatabaseGroupNodeDto oracleRmanNodeDto = new OracleRmanDatabaseGroupNodeDto(group.getId(),
                group.getName());
        // The vid comes from InventoryTypeService.toVid, which is fed the model object itself.
        oracleRmanNodeDto.setVid(InventoryTypeService.toVid(group));
        return oracleRmanNodeDto;
    }

    protected InventoryNode create(OracleRmanDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        // Only id and name are copied: no vid is set here, and fillInExtendedInfo is ignored.
        return new OracleRmanDiscoveryItemNodeDto(discoveryItem.getId(), discoveryItem.getName());
    }

    protected InventoryNode create(OracleRmanDatabase database, boolean fillInExtendedInfo) {
        // The licensed unit identifiers are reduced to a set of ids for the DTO constructor.
        Set<String> lids = LicensingUtils.collectLidSet(database.getLicensedUnitIdentifiers());
        OracleRmanDatabaseNodeDto oracleRmanDatabaseNodeDto = new OracleRmanDatabaseNodeDto(database.getName(),
                database.getVersion(),
                database.getCapacityKb(), lids, database.hasSavepoint(), database.hasFullSavepoint());
        // Each setter returns the DTO, so the identifier, vid, name, subtype and accessibility are
        // applied in one chain on the same object.
        oracleRmanDatabaseNodeDto.setIdentifier(database.getId()).setVid(InventoryTypeService.toVid(database))
                .setName(database.getName())
                .setSubType(InventoryTypeService.getSubType(database))
                .setAccessible(database.isAccessible());
        //fill in the extended node info if requested
        if (fillInExtendedInfo) {
            OracleRmanExtendedNodeInfo extendedNodeInfo = new OracleRmanExtendedNodeInfo();
            // The array is sized from the savepoint collection and then filled by iterating that
            // same collection. Each slot is filled only if the size does not change in between.
            // For example, three savepoints give a length-3 array filled at indexes 0, 1 and 2 in
            // iteration order.
            OracleRmanDatabaseSavepointNodeDto[] savepoints =
                    new OracleRmanDatabaseSavepointNodeDto[database.getSavepoints().size()];
            extendedNodeInfo.setSavepoints(savepoints);
            int index = 0;
            for (OracleRmanDatabaseSavepoint savepoint : database.getSavepoints()) {
                // The cast is needed because the savepoint overload is declared to return
                // InventoryNode, even though it always builds an
                // OracleRmanDatabaseSavepointNodeDto.
                savepoints[index++] = (OracleRmanDatabaseSavepointNodeDto) create(savepoint);
            }
            // Without the flag, no extended info is set on the node.
            oracleRmanDatabaseNodeDto.setExtendedInfo(extendedNodeInfo);
        }

        return oracleRmanDatabaseNodeDto;
    }

    /**
     * Takes no extended-info flag. The three enum-like fields are converted to the DTO's own enum
     * types through DtoHelperService.convertTo. Accessibility is taken from the owning database,
     * so savepoint.getDatabase() must not be null.
     */
    protected InventoryNode create(OracleRmanDatabaseSavepoint savepoint) {

        // The savepoint id is written twice, once as id and once as identifier.
        return new OracleRmanDatabaseSavepointNodeDto().setId(savepoint.getId())
                .setBackupType(
                        DtoHelperService.convertTo(OracleRmanDatabaseSavepointNodeDto.BACKUP_TYPE.class, savepoint
                                .getBackupType()))
                .setStatus(DtoHelperService.convertTo(OracleRmanDatabaseSavepointNodeDto.STATUS.class, savepoint
                        .getStatus()))
                .setDeviceType(
                        DtoHelperService.convertTo(OracleRmanDatabaseSavepointNodeDto.DEVICE_TYPE.class, savepoint
                                .getDeviceType()))

                .setKey(savepoint.getKey())
                .setCompressed(savepoint.getCompressed()).setScn(savepoint.getScn())
                .setScnTime(savepoint.getScnTime()).setLevel(savepoint.getLevel())
                .setSize(savepoint.getSize())
                .setIdentifier(savepoint.getId())
                .setVid(InventoryTypeService.toVid(savepoint))
                .setAccessible(savepoint.getDatabase().isAccessible())
                .setName(savepoint.getName());
    }


}
