/*
 * Exposes licensing operations as remoting API methods that delegate to LicensingService and
 * SettingsService. Read methods assemble DTOs: getStateSnapshot copies license and allocation
 * figures field by field, while getLicenseInfo hands both responses to LicensingDtoService.
 * Install and trial methods are closed to tenants, run as the master tenant and require
 * PERMISSION_MANAGE_LICENSE. Most methods wrap any Throwable from the service layer in
 * LicensingManagementException, so callers see one checked exception type.
 */
package com.company.product.services.licensing.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensedResourceUsageDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.HashUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Facade for {@link com.company.product.api.services.licensing.LicensingManagement} api.
 */
@Service
@RemotingApiAction(LicensingManagement.class)
public class LicensingFacade implements LicensingManagement {
	
	@Autowired
	private LicensingService licensingService;
	
	@Autowired
	private LicensingDtoService licensingDtoService;
	
	/**
	 * Settings store for the EULA flags and the last-viewed timestamp; the qualifier picks the
	 * bean named SettingsService.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	
	/**
	 * Converts the property name to a LicensingConstants.PROPERTY through DtoHelperService and
	 * passes defaultValue on to licensingService.canDo; unlike the other read methods, failures
	 * here are not wrapped.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_VIEW_LICENSE_INFO"})
	public boolean canDo(
			String property,
			boolean defaultValue) {
		return licensingService.canDo(DtoHelperService.convertTo(LicensingConstants.PROPERTY.class, property),
				defaultValue);
	}

	/**
	 * Fills one DTO from two service calls, basic license info first and extended allocation info
	 * second; a failure in either is rethrown as LicensingManagementException.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_VIEW_LICENSE_INFO", "PERMISSION_USE_2FA_DURING_LOGIN"})
	public LicensingStateDto getStateSnapshot() throws LicensingManagementException {
		try {
			LicensingStateDto response = new LicensingStateDto();
			
			LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
			// The identifier is a SHA-512 hash of this constant prefixed to the serial, so the DTO
			// carries a hash rather than the serial itself; changing the constant changes every
			// identifier.
			String salt = "LICENSE_SALT_PLACEHOLDER";
			// The raw type from the response is converted to LicensingConstants.TYPE before it is
			// set.
			response
				.setInstalled(licenseInfo.isInstalled())
				.setIdentifier(HashUtils.calculate(salt + licenseInfo.getSerial(), HashUtils.TYPE.SHA512))
				.setExpiresIn(licenseInfo.getExpiresIn())
				.setGracePeriodEndsIn(licenseInfo.getGracePeriodEndsIn())
				.setHasExpiration(licenseInfo.isHasExpiration())
				.setHasMaintenanceEnd(licenseInfo.isHasMaintenanceEnd())
				.setMaintenanceEndsIn(licenseInfo.getMaintenanceEndsIn())
				.setPerpetualWithSubscriptionLimitedMode(licenseInfo.isPerpetualWithSubscriptionLimitedMode())
				.setLimitedMode(licenseInfo.isLimitedMode())
				.setType(DtoHelperService.convertTo(LicensingConstants.TYPE.class, licenseInfo.getType()))
				.setFreeUsagePeriodExpiresIn(licenseInfo.getFreeUsagePeriodExpiresIn());
			
			// Allocation totals and global socket limits, including the Rtr and Monitoring
			// variants, come from the extended info.
			ExtendedLicenseInfoResponse info = licensingService.getExtendedLicenseInfo();
			response
				.setAllocated(info.getTotalAllocatedUnits())
				.setAllocatedEc2Instances(info.getTotalAllocatedEc2InstanceUnits())
				.setAllocatedPhysicalServers(info.getTotalAllocatedPhysicalServerUnits())
				.setAllocatedPhysicalWorkstations(info.getTotalAllocatedPhysicalWorkstationUnits())
				.setAllocatedOffice365Users(info.getTotalAllocatedOffice365UserUnits())
				.setAllocatedOracleDatabases(info.getTotalAllocatedOracleDatabaseUnits())
				.setAllocatedTotalNasSize(info.getTotalAllocatedNasSizeUnits())
				.setGlobalSocketLimit(info.getGlobalSocketLimit())
				.setGlobalSocketLimitForRtr(info.getGlobalSocketLimitForRtr())
				.setAllocatedForRtr(info.getTotalAllocatedUnitsForRtr())
				.setGlobalSocketLimitForMonitoring(info.getGlobalSocketLimitForMonitoring())
				.setAllocatedForMonitoring(info.getTotalAllocatedUnitsForMonitoring());
			
			// When the extended info has no property map, setProperties is never called and the
			// DTO keeps whatever default it holds.
			if (info.getLicenseProperties() != null) {
			    Map<LicensingConstants.PROPERTY, String> properties = new HashMap<>(info.getLicenseProperties().size());
			    // Entries are read as raw types: each key is cast to LicensingConstants.PROPERTY
			    // and each non-null value turned into a string with toString, while null values
			    // stay null.
			    for (Map.Entry me : info.getLicenseProperties().entrySet()) {
			        properties.put((LicensingConstants.PROPERTY) me.getKey(), me.getValue() == null ? null : me.getValue().toString());
			    }
				// Enum keys become their constant names here, giving a string-keyed map for the
				// DTO.
				response.setProperties(convertLicenseProperties(properties));
			}
				
			return response;
		} catch (Throwable t) {
			throw new LicensingManagementException(t);
		}
	}
	
	/**
	 * Writes the agreed flag only when system.licensing.eula.must.agree reads true, defaulting to
	 * false; otherwise the call does nothing. Only an Exception from the write is wrapped.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void agreeToEula() throws LicensingManagementException {
		boolean mustAgree = settingsService.getBooleanValue("system.licensing.eula.must.agree", false);
		if (mustAgree) {
			try {
				settingsService.setValue("system.licensing.eula.agreed", Boolean.TRUE.toString());
			} catch (Exception e) {
				throw new LicensingManagementException(e);
			}
		}
	}
	
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_VIEW_LICENSE_INFO"})
	public LicensedResourceUsageDto getResourceUsageInfo(@N Long excludedJobId)
			throws LicensingManagementException {
		// A null excludedJobId is allowed; a non-null one must pass as a valid id, or validation
		// fails before any service call with the message key common.error.empty.value.
		ValidationUtils.assertNullOrValidId(excludedJobId, "common.error.empty.value", new Object[]{"excludedJobId"});
		
		try {
			// The first argument is null here, as for getResourceUsageSummary in getLicenseInfo;
			// the counts go into the DTO constructor by position, so their order must match its
			// parameters.
			ResourceUsageDetailsResponse res = licensingService.getResourceUsageDetails(null, excludedJobId);
			
			return new LicensedResourceUsageDto(
					res.getUsedHosts(),
					res.getUsedTenantHosts(),
					res.getUsedHostsTotalInfo(),
					res.getUsedVms(),
					res.getUsedEc2Instances(),
					res.getUsedPhysicalServers(),
					res.getUsedPhysicalWorkstations(),
					res.getUsedOffice365Users(),
					res.getUsedOracleDatabases(),
					res.getUsedTotalNasSize(),
					res.getUsedHostsForRtr(),
					res.getUsedTenantHostsForRtr(),
					res.getUsedHostsTotalInfoForRtr(),
					res.getUsedVmsForRtr(),
					res.getUsedHostsForMonitoring(),
		            res.getUsedTenantHostsForMonitoring(),
		            res.getUsedHostsTotalInfoForMonitoring(),
					res.getUsedVmsForMonitoring());
		} catch (Throwable t) {
			throw new LicensingManagementException(t);
		}
	}
	
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_LICENSE")
	public LicenseInfoDto getLicenseInfo() throws LicensingManagementException {
		try {
			LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
			// The summary is fetched after the license info, and both are merged by
			// LicensingDtoService.toDto, which also stamps the current server time.
			ResourceUsageSummaryResponse usageInfo = licensingService.getResourceUsageSummary(null);
			
			return licensingDtoService.toDto(licenseInfo, usageInfo);
		} catch (Throwable t) {
			throw new LicensingManagementException(t);
		}
	}
	
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_LICENSE")
	public void updateLastViewed() throws LicensingManagementException {
		try {
			// Stores the current instant as epoch milliseconds in string form, e.g. a time 1.5
			// seconds after the epoch is saved as "1500".
			settingsService.setValue("system.licensing.last.viewed.time", String.valueOf(DateTime.now().getMillis()));
		} catch (Throwable t) {
			throw new LicensingManagementException(t);
		}
	}
	
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@RunAsMasterTenant
	@Secured("PERMISSION_MANAGE_LICENSE")
	public void installLicense(File file, boolean async) throws LicensingManagementException {
		// A null file fails validation before any request is built.
		ValidationUtils.assertNotNull(file, "common.error.empty.value", new Object[]{"file"});
		
		try {
			// The request asks for the uploaded file to be removed when done and passes async
			// through to licensingService.installLicense.
			InstallLicenseRequest request = (InstallLicenseRequest)
					new InstallLicenseRequest()
						.setLicenseFile(file)
						.setRemoveFileWhenDone(true)
						.setAsync(async);
			licensingService.installLicense(request);
		} catch (Throwable t) {
			throw new LicensingManagementException(t);
		}
	}
	
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@RunAsMasterTenant
	@Secured("PERMISSION_MANAGE_LICENSE")
	public void tryFullFunctionality() throws LicensingManagementException {
		try {
			licensingService.tryFullFunctionality();
		} catch (Throwable t) {
			throw new LicensingManagementException(t);
		}		
	}
	
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@RunAsMasterTenant
	@Secured("PERMISSION_MANAGE_LICENSE")
	public void tryAllFeatures() throws LicensingManagementException {
		try {
			licensingService.tryAllFeatures();
		} catch (Throwable t) {
			throw new LicensingManagementException(t);
		}	
	}
	
	/**
	 * Reading this flag needs PERMISSION_MANAGE_LICENSE and master-tenant access, the same as
	 * activating it through tryAllFeatures.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@RunAsMasterTenant
	@Secured("PERMISSION_MANAGE_LICENSE")
	public boolean isTryAllFeaturesActivated() throws LicensingManagementException {
		try {
			return licensingService.isTryAllFeaturesActivated();
		} catch (Throwable t) {
			throw new LicensingManagementException(t);
		}	
	}
	
	/**
	 * Returns Collections.emptyMap() for a null or empty input, which cannot be modified;
	 * otherwise a new HashMap keyed by each constant's name(), e.g. an entry keyed by a constant
	 * named A with value "5" becomes "A" to "5".
	 */
	private Map<String, String> convertLicenseProperties(Map<LicensingConstants.PROPERTY, String> properties) {
		Map<String, String> map;
		if (properties == null || properties.isEmpty()) {
			map = Collections.emptyMap();
		} else {
			map = new HashMap<>(properties.size());
			for (Map.Entry<LicensingConstants.PROPERTY, String> property : properties.entrySet()) {
				map.put(property.getKey().name(), property.getValue());
			}
		}
		return map;
	}
}
