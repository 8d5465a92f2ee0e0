package com.company.product.services.licensing.hive;

import com.company.product.services.licensing.core.model.LicensingState;

/**
 * load returns only four of the values that save writes from the state.
 */
public interface SystemDataHive
{
	/**
	 * Load current Data from hive
	 *
	 * @return HiveLicensingState, or null if loading failed
	 */
	HiveLicensingState load();

	/**
	 * Update Data to hive
	 */
	void save(LicensingState state);
}
