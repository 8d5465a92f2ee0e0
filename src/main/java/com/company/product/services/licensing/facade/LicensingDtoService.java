/*
 * Builds a LicenseInfoDto by merging license details and resource usage counts into one object,
 * stamped with the server's current time.
 */
package com.company.product.services.licensing.facade;

import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Service;

@Service
public class LicensingDtoService {
	
	/**
	 * Both arguments are dereferenced, so neither may be null; license fields such as serial,
	 * expiry and type come from licenseInfo, and every used count comes from usageInfo.
	 */
	public LicenseInfoDto toDto(LicenseInfoResponse licenseInfo, ResourceUsageSummaryResponse usageInfo) {
		LicenseInfoDto response = new LicenseInfoDto();
		
		// Setters are chained on the DTO; the type is copied raw here, whereas
		// LicensingFacade.getStateSnapshot converts its type to LicensingConstants.TYPE, and
		// server time is read at conversion rather than taken from either response.
		response.setInstalled(licenseInfo.isInstalled())
				.setClient(licenseInfo.getClient())
				.setSerial(licenseInfo.getSerial())
				.setUsedSockets(usageInfo.getSockets())
				.setUsedVms(usageInfo.getVms())
				.setUsedSocketsForRtr(usageInfo.getSocketsForRtr())
				.setUsedVmsForRtr(usageInfo.getVmsForRtr())
				.setUsedEc2Instances(usageInfo.getEc2Instances())
				.setUsedPhysicalServers(usageInfo.getPhysicalServers())
				.setUsedPhysicalWorkstations(usageInfo.getPhysicalWorkstations())
				.setUsedOffice365Users(usageInfo.getOffice365Users())
				.setUsedOracleDatabases(usageInfo.getOracleDatabases())
				.setUsedTotalNasSize(usageInfo.getTotalNasSize())
				.setUsedMiscellaneous(usageInfo.getMiscellaneous())
				.setServerTime(DatetimeUtils.getCurrentDatetime())
				.setHasExpiration(licenseInfo.isHasExpiration())
				.setExpiresIn(licenseInfo.getExpiresIn())
				.setType(licenseInfo.getType())
				.setUsedVmsForMonitoring(usageInfo.getVmsForMonitoring())
				.setUsedSocketsForMonitoring(usageInfo.getSocketsForMonitoring())
				.setFreeUsagePeriodExpiresIn(licenseInfo.getFreeUsagePeriodExpiresIn());
		
		return response;
	}
}
