/*
 * Persists a licensing state into a fixed node under the system preferences root and reads it back
 * as a HiveLicensingState. Startup writes a version number into the same node. Every method
 * catches any Throwable and reports it to the alerter, so a failed load returns null and a failed
 * save does nothing further.
 */
package com.company.product.services.licensing.hive;

import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.util.logging.Alerter;

import java.util.prefs.Preferences;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SystemDataHiveImpl implements SystemDataHive
{
	@Autowired
	@Qualifier("AlerterLicensing")
	private Alerter alerter;

	private static final int VERSION = 1;

	@PostConstruct
	private void init()
	{
		try {
			Preferences node = getRootNode();
			node.putInt("version", VERSION);
			Preferences.systemRoot().flush();
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
	}

	@Override
	public HiveLicensingState load()
	{
		try {
			Preferences node = getRootNode();
			String id = node.get("installDate", "");
			// A missing key yields the empty default, which becomes a null install date instead of
			// being parsed.
			DateTime installDate = id.isEmpty() ? null : DateTime.parse(id);
			return new HiveLicensingState(
					node.getLong("timeWorked", 0L),
					node.get("licenseUuid", ""),
					installDate,
					node.getInt("restoreCounter", -1));
		} catch (Throwable t) {
			alerter.error(t);
			return null;
		}
	}

	@Override
	public void save(LicensingState state)
	{
		try
		{
			Preferences node = getRootNode();
			node.putLong("timeWorked", state.getTimeWorkedMillis() != null ? state.getTimeWorkedMillis() : 0);
			// Without an installed license, both identifier and install date are stored empty, and
			// load turns them back into an empty identifier and a null date.
			node.put("licenseUuid", state.hasLicenseInstalled() ? state.getLicense().getUuid() : "");
			node.put("installDate", state.hasLicenseInstalled() ? state.getLicenseInstallDate().toString() : "");
			node.putInt("restoreCounter", state.getRestoreCounter());
			node.flush();
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	private Preferences getRootNode() {
		return Preferences.systemRoot().node("/8A9E9ED539CE76990139CE7699210000");
	}
}
