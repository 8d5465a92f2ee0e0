/*
 * Immutable snapshot of the licensing values read back from system preferences: worked time,
 * license identifier, install date and restore counter, exposed only through getters.
 */
package com.company.product.services.licensing.hive;

import org.joda.time.DateTime;

public class HiveLicensingState
{
	private Long timeWorked;
	private String licenseUuid;
	/**
	 * Null when no install date was stored, since load maps the empty stored string to null.
	 */
	private DateTime installDate;
	private int restoreCounter;

	public HiveLicensingState(Long timeWorked, String licenseUuid, DateTime installDate, int restoreCounter)
	{
		this.timeWorked = timeWorked;
		this.licenseUuid = licenseUuid;
		this.installDate = installDate;
		this.restoreCounter = restoreCounter;
	}

	public String getLicenseUuid() {
		return this.licenseUuid;
	}

	public Long getTimeWorked() {
		return this.timeWorked;
	}

	public DateTime getInstallDate(){
		return this.installDate;
	}

	public int getRestoreCounter(){
		return restoreCounter;
	}
}
