/*
 * Remote API entry for creating a credential. It copies the DTO's type, username and password into
 * a CreateCredentialRequest and lets CredentialService store it. It answers the stored
 * credential's vid, built by InventoryTypeService.
 */
package com.company.product.services.credential.facade;

import com.company.product.api.services.credential.CredentialManagement;
import com.company.product.api.services.credential.CredentialManagementException;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service and exposed through the remoting layer as the
 * CredentialManagement action.
 */
@Service
@RemotingApiAction(CredentialManagement.class)
public class CredentialFacade implements CredentialManagement {

    @Autowired
    private CredentialService credentialService;

    /**
     * Stores the credential and answers its vid, which the VM agent calls take as credentialVid.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public String create(CredentialDto dto) throws CredentialManagementException {
        try {
            // The DTO's type is converted into a CREDENTIAL_TYPE constant while the request is
            // built, so a conversion failure ends the call before create is reached.
            Credential credential = credentialService.create(new CreateCredentialRequest()
                    .setType(DtoHelperService.convertTo(CommonConstants.CREDENTIAL_TYPE.class, dto.getType()))
                    .setUsername(dto.getUsername())
                    .setPassword(dto.getPassword()));
            return InventoryTypeService.toVid(credential);
        } catch (Throwable t) {
            // Any failure, checked or not, reaches the caller as the API's checked exception, with
            // the original as its cause.
            throw new CredentialManagementException(t);
        }
    }
}
