package com.company.product.services.multitenancy.core.call;

/**
 * Immutable holder. There are no setters, so every value is fixed by the constructor.
 */
public class UpdateTenantTransporterRequest {

	private String tenantUuid;
	private String transporterMasterVid;
	private boolean generateRefreshAlarm;

	/**
	 * Instantiates a new update tenant transporter request.
	 *
	 * @param transporterMasterVid the transporter master vid
	 * @param tenantUuid the tenant uuid
	 * @param generateRefreshAlarm the generate refresh alarm
	 */
	public UpdateTenantTransporterRequest(String transporterMasterVid, String tenantUuid, boolean generateRefreshAlarm) {
		// The argument order is master vid first, then tenant uuid, which is not the field order.
		// Both are Strings, so a swapped call still compiles.
		this.transporterMasterVid = transporterMasterVid;
		this.tenantUuid = tenantUuid;
		this.generateRefreshAlarm = generateRefreshAlarm;
	}

	/**
	 * Gets the tenant uuid.
	 *
	 * @return the tenant uuid
	 */
	public String getTenantUuid() {
		return tenantUuid;
	}
	
	/**
	 * Gets the transporter master vid.
	 *
	 * @return the transporter master vid
	 */
	public String getTransporterMasterVid() {
		return transporterMasterVid;
	}
	
	/**
	 * Checks if is generate refresh alarm.
	 *
	 * @return true, if is generate refresh alarm
	 */
	public boolean isGenerateRefreshAlarm() {
		return generateRefreshAlarm;
	}
}
