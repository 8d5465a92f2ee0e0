/*
 * Counts discovery items by choosing, on every call, the DAO that matches the SQL dialect of the
 * Hibernate session factory. The class-level transaction is read-only and rolls back on any
 * Throwable.
 */
package com.company.product.services.inventory.facade;

import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;
import com.company.product.services.inventory.mining.integration.h2.H2InventoryMiningDao;
import com.company.product.services.inventory.mining.integration.postgresql.PostgreSqlInventoryMiningDao;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the discovery items of every hypervisor type through the queries of the database in use
 * (H2 or PostgreSQL).
 */
@Service
@Transactional(readOnly = true, rollbackFor = Throwable.class)
public class InventoryMiningService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private H2InventoryMiningDao h2InventoryMiningDao;

    @Autowired
    private PostgreSqlInventoryMiningDao postgreSqlInventoryMiningDao;

    private InventoryMiningIntegration getIntegration() {
        // Only H2Dialect or a subclass of it selects the H2 DAO; every other dialect falls through
        // to the PostgreSQL DAO.
        return ((SessionFactoryImplementor) sessionFactory).getJdbcServices().getDialect() instanceof H2Dialect
                ? h2InventoryMiningDao : postgreSqlInventoryMiningDao;
    }

    /**
     * The number of discovery items of all hypervisor types.
     */
    public long getNumberInventories() {
        // A new request with no fields set is passed, which the class comment describes as
        // covering every hypervisor type.
        return getIntegration().countDiscoveryItems(new GetDiscoveryItemListRequest());
    }
}
