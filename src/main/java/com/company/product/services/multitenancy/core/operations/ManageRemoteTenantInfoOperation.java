package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Remote tenant operations.
 *
 */
@Component
public class ManageRemoteTenantInfoOperation extends AbstractTenantOperation {

    /**
     * Saves the remote tenant.
     *
     * @param stUuid        UUID of the STME.
     * @param tenantId      ID of the corresponding tenant entity.
     * @return STME generated UUID.
     * @throws MultitenancyServiceException
     */
    public String save(String stUuid, Long tenantId) throws MultitenancyServiceException {
        try {
            // The lookup result is not null-checked; any failure here is wrapped below.
            Tenant tenant = gr.get(Tenant.class, tenantId);
            boolean isNew = tenant.getRemoteTenantInfo() == null;
            RemoteTenantInfo remoteTenantInfo = isNew ? new RemoteTenantInfo() : tenant.getRemoteTenantInfo();

            // Existing info whose stUuid differs from the argument is rejected; fresh info has no
            // stUuid yet and passes.
            if (StringUtils.isNotEmpty(remoteTenantInfo.getStUuid()) && !remoteTenantInfo.getStUuid().equals(stUuid)) {
                throw new MultitenancyServiceException(Lang.get("services.msp.remote.tenant.uuid.used.by.other", tenant.getName()));
            }

            if (isNew) {
                // For new info the stored UUID is generated, not taken from stUuid, so callers
                // must use the returned value.
                remoteTenantInfo.setStUuid(UUID.randomUUID().toString());
            }

            tenant.setRemoteTenantInfo(remoteTenantInfo);

            gr.save(tenant);

            return remoteTenantInfo.getStUuid();
        } catch (Throwable t) {
            // Every failure is wrapped again, including the rejection thrown above.
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Revert changes made to the remote tenant.
     * The tenant remains in the database.
     *
     * @param tenantId         Tenant entity ID.
     * @param remoteTenantInfo Holder of the STME UUID.
     * @throws MultitenancyServiceException
     */
    public void revert(Long tenantId, RemoteTenantInfo remoteTenantInfo) throws MultitenancyServiceException {
        try {
            Tenant tenant = gr.get(Tenant.class, tenantId);

            // Null drops the remote info altogether; otherwise the earlier stUuid is put back on
            // the existing info, which must still be present.
            if (remoteTenantInfo == null) {
                tenant.setRemoteTenantInfo(null);
            } else {
                tenant.getRemoteTenantInfo().setStUuid(remoteTenantInfo.getStUuid());
            }

            gr.save(tenant);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
}
