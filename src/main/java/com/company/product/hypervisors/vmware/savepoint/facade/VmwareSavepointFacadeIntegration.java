/*
 * Converts generic savepoint metadata into a DTO by casting it to the VMware-specific form and
 * copying its LU, folder and configuration datastore identifiers plus the disk and NIC maps into a
 * new VmwareSavepointMetadataDto.
 */
package com.company.product.hypervisors.vmware.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.hypervisors.vmware.savepoint.core.VmwareSavepointMetadata;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

@Component
public class VmwareSavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        // The cast throws ClassCastException when the metadata passed in is not a
        // VmwareSavepointMetadata.
        VmwareSavepointMetadata vmwareMetadata = (VmwareSavepointMetadata) metadata;

        return new VmwareSavepointMetadataDto(vmwareMetadata.getLuVid(), vmwareMetadata.getFolderVid(),
                vmwareMetadata.getConfigurationDatastoreVid(), vmwareMetadata.getDiskMap(),
                vmwareMetadata.getNicMap());
    }

}
