/*
 * Serves as the entry point for managing Nutanix transporters. Adding, updating and deploying are
 * passed unchanged to ManageNutanixTransporterOperation and its responses are returned as they
 * are, while a host's info package comes from the deployment service.
 */
package com.company.product.hypervisors.nutanix.transporter.core;

import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.NutanixTransporterDeploymentService;
import com.company.product.hypervisors.nutanix.transporter.operations.ManageNutanixTransporterOperation;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NutanixTransporterService {

    /**
     * Performs the add, update and deploy operations, and this service adds no checks of its own.
     */
    @Autowired
    private ManageNutanixTransporterOperation manageNutanixTransporterOperation;

    /**
     * Builds the metadata file returned by getInfoPackage.
     */
    @Autowired
    private NutanixTransporterDeploymentService nutanixTransporterDeploymentService;

    public EditTransporterResponse add(AddNutanixTransporterRequest request) throws TransporterServiceException {
        return manageNutanixTransporterOperation.add(request);
    }

    public EditTransporterResponse update(UpdateNutanixTransporterRequest request) throws TransporterServiceException {
        return manageNutanixTransporterOperation.update(request);
    }

    public EditTransporterResponse deploy(DeployNutanixTransporterRequest request) throws TransporterServiceException {
        return manageNutanixTransporterOperation.deploy(request);
    }

    public File getInfoPackage(TransporterHost th) throws TransporterServiceException{
        try {
            // Returns the file built by createMetadata for the host. Any failure, checked or not,
            // is rethrown as TransporterServiceException, so callers handle a single exception
            // type.
            return nutanixTransporterDeploymentService.createMetadata(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
