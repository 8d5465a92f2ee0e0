/*
 * Answers configuration questions for the Nimble integration using the discovery DAO. The
 * integration counts as configured once at least one discovered item exists, and it reports zero
 * backups and zero replicas. Transactions are read-only.
 */
package com.company.product.hypervisors.nimble.discovery.core.integration;

import com.company.product.hypervisors.nimble.discovery.core.dao.HpeNimbleDiscoveryDao;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class HpeNimbleConfigurationInfoIntegration implements ConfigurationInfoIntegration {

    private final HpeNimbleDiscoveryDao discoveryDao;

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // Zero items means not configured. The count comes from getDiscoveryItemCount, called
        // directly on this object.
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {
        // No backups or replicas are tracked here, so both counts are a fixed zero.
        return 0L;
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getDiscoveryItemCount() {
        return discoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        return 0L;
    }

    public HpeNimbleConfigurationInfoIntegration(HpeNimbleDiscoveryDao discoveryDao) {
        this.discoveryDao = discoveryDao;
    }
}
