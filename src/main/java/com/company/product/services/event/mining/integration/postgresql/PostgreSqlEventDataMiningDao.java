/*
 * Registers the inherited default event mining queries as a Spring repository, with nothing
 * overridden.
 */
package com.company.product.services.event.mining.integration.postgresql;

import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;

import org.springframework.stereotype.Repository;

@Repository
public class PostgreSqlEventDataMiningDao extends DefaultEventDataMiningDao {
}
