/*
 * Entry point for deploying, adding and updating physical transporters. Each call hands its
 * request to ManagePhysicalTransporterOperation and returns the resulting EditTransporterResponse.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.transporter.core.call.EditTransporterResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalTransporterService {

    @Autowired
    private ManagePhysicalTransporterOperation managePhysicalTransporterOperation;

    public EditTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        return managePhysicalTransporterOperation.deploy(request);
    }

    public EditTransporterResponse add(AddPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        return managePhysicalTransporterOperation.add(request);
    }

    /**
     * Only update wraps every Throwable in PhysicalTransporterServiceException; deploy and add
     * pass exceptions through as the operation throws them.
     */
    public EditTransporterResponse update(UpdatePhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        try {
            return managePhysicalTransporterOperation.update(request);
        } catch (Throwable t) {
            throw new PhysicalTransporterServiceException(t);
        }
    }
}
