/*
 * Carries one database for a discovery call. The database is fixed at construction because there
 * is no setter, and all other request behavior comes from AbstractRequest.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.request.AbstractRequest;

public class DiscoverOracleRmanDatabaseRequest extends AbstractRequest  {

	private OracleRmanDatabase oracleRmanDatabase;

	public DiscoverOracleRmanDatabaseRequest(OracleRmanDatabase oracleRmanDatabase) {
		this.oracleRmanDatabase = oracleRmanDatabase;
	}

	public OracleRmanDatabase getOracleRmanDatabase() {
		return oracleRmanDatabase;
	}

}
