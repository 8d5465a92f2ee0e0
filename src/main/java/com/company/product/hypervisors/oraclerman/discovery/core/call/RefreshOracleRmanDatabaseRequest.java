/*
 * Carries one database for a refresh call. The only constructor takes the database, so callers
 * must supply one up front, possibly null. The chainable setter can replace it afterwards.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshOracleRmanDatabaseRequest extends AbstractRequest  {

	private OracleRmanDatabase oracleRmanDatabase;

	public OracleRmanDatabase getOracleRmanDatabase() {
		return oracleRmanDatabase;
	}

	public RefreshOracleRmanDatabaseRequest setOracleRmanDatabase(OracleRmanDatabase oracleRmanDatabase) {
		this.oracleRmanDatabase = oracleRmanDatabase;
		return this;
	}

	public RefreshOracleRmanDatabaseRequest(OracleRmanDatabase oracleRmanDatabase) {
		this.oracleRmanDatabase = oracleRmanDatabase;
	}

}
