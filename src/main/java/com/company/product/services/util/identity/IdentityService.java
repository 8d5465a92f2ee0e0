/*
 * Hands out increasing numeric IDs per entity type, keeping the last issued value in a stored
 * IdentityInfo record looked up by type UUID. Both public readers run under one static lock, so
 * within this JVM no two calls read the stored value concurrently.
 */
package com.company.product.services.util.identity;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.util.identity.model.IdentityInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IdentityService {

    @Autowired
    private GenericResolver gr;

    private static final Object ID_LOCK = new Object();

    public Long increase(HasTypeId type) throws IdentityServiceException {
        try {
            synchronized (ID_LOCK) {
                IdentityInfo holder = loadHolder(type);
                // Advances by one and wraps from Long.MAX_VALUE to 1; with no stored record the
                // holder starts at 0, so the first call saves and returns 1.
                holder.setCurrentId(holder.getCurrentId() == Long.MAX_VALUE ? 1 : holder.getCurrentId() + 1);
                gr.save(holder);
                return holder.getCurrentId();
            }
        } catch (Throwable t) {
            throw new IdentityServiceException(t);
        }
    }

    public Long getNextId(HasTypeId type) throws IdentityServiceException {
        try {
            synchronized (ID_LOCK) {
                IdentityInfo holder = loadHolder(type);
                // Same arithmetic as increase, but nothing is saved, so the value is only a
                // preview and two calls in a row return the same number.
                return holder.getCurrentId() == Long.MAX_VALUE ? 1 : holder.getCurrentId() + 1;
            }
        } catch (Throwable t) {
            throw new IdentityServiceException(t);
        }
    }

    public Long getNextAndIncrease(HasTypeId type) throws IdentityServiceException {
        return increase(type);
    }

    private IdentityInfo loadHolder(HasTypeId type) throws SettingServiceException {
        Long typeUuid = type.getTypeUuid();
        IdentityInfo info = gr.getSingleByAttribute(IdentityInfo.class, null, "type", typeUuid);
        if (info == null) {
            info = new IdentityInfo().setCurrentId(0L).setType(typeUuid);
        }
        return info;
    }
}
