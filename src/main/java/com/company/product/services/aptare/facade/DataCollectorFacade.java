/*
 * Serves the remote data-collector API. Most public methods gather one kind of record (job step
 * logs, protection sources, storage resources, policy schedules and templates, protected objects,
 * policies, sessions) across the tenants the caller may see and return it as an AptareListDto.
 * getRelatedTenants picks the tenant map. Each tenant is then visited in turn through
 * RunAsClosure, and the results are appended to one shared list. Job step logs come from the
 * generic resolver, using the filter built by createFilter, and are converted per tenant by the
 * converter; the other lists come from DataCollectorService. Every failure is rethrown as
 * DataCollectorException.
 */
package com.company.product.services.aptare.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.aptare.DataCollectorException;
import com.company.product.api.services.aptare.DataCollectorManagement;
import com.company.product.api.services.aptare.dto.AptareListDto;
import com.company.product.api.services.aptare.dto.DataProtectionServerDto;
import com.company.product.api.services.aptare.dto.JobExecutionStepLogDto;
import com.company.product.api.services.aptare.dto.PolicyScheduleDto;
import com.company.product.api.services.aptare.dto.PolicyTemplateDto;
import com.company.product.api.services.aptare.dto.ProtectedObjectDto;
import com.company.product.api.services.aptare.dto.ProtectionPolicyDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.aptare.dto.SessionDto;
import com.company.product.api.services.aptare.dto.StorageResourceDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.aptare.core.DataCollectorService;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLogFilter;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(DataCollectorManagement.class)
public class DataCollectorFacade implements DataCollectorManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobExecutionStepLogConverter jobExecutionStepLogConverter;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private DataCollectorService dataCollectorService;

    /**
     * Passed to setCount on the job-log filter. Because one filter is reused for each tenant's
     * query, whatever limit it imposes applies per tenant, not to the combined list.
     */
    private static final int MAX_COUNT = 4000;

    /**
     * Returns job steps that started or ended within the last day, converted with daily set to
     * false; the annotations on each endpoint gate it by the report permission and licence
     * property.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<JobExecutionStepLogDto> getBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException {
        try {
            Filter filter = createFilter();
            // Any Throwable, errors included, is rewrapped. collectData already throws
            // DataCollectorException for its own failures, so those arrive here wrapped twice.
            return collectData(filter, false);
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    /**
     * Uses the same filter and query as getBackupVirtualMachines; the only difference is daily set
     * to true, which only the converter receives.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<JobExecutionStepLogDto> getDailyBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException {
        try {
            Filter filter = createFilter();
            return collectData(filter, true);
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    /**
     * Unlike the list endpoints, this makes one service call with no per-tenant loop.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public DataProtectionServerDto getDataProtectionServer() throws DataCollectorException {
        try {
            return dataCollectorService.getDataProtectionServer();
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<ProtectionSourceDto> getProtectionSources() throws DataCollectorException {
        try {
            // The anonymous closure appends to this list, so it must be effectively final; every
            // tenant's results land in it in tenant-map order.
            final List<ProtectionSourceDto> dtoList = new ArrayList<>();
            final Map<String, TenantInfo> tenants = getRelatedTenants();
            // The map key is the tenant passed to runAsSystemNoException, while the value's tenant
            // id, as a string, is what the service query receives.
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        String tenantId = tenants.get(tid).getTenantId().toString();
                        dtoList.addAll(dataCollectorService.getProtectionSourceList(tenantId));
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
            // The total passed here is simply the number of rows collected across all tenants.
            return new AptareListDto<>(dtoList, dtoList.size());
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<StorageResourceDto> getStorageResources() throws DataCollectorException {
        try {
            final List<StorageResourceDto> dtoList = new ArrayList<>();
            final Map<String, TenantInfo> tenants = getRelatedTenants();
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        String tenantId = tenants.get(tid).getTenantId().toString();
                        dtoList.addAll(dataCollectorService.getStorageResourceList(tenantId));
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
            return new AptareListDto<>(dtoList, dtoList.size());
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    /**
     * This endpoint and the three after it follow the same loop as getProtectionSources, differing
     * only in the service method called; unlike getSessions they pass no time window.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<PolicyScheduleDto> getPolicySchedules() throws DataCollectorException {
        try {
            final List<PolicyScheduleDto> dtoList = new ArrayList<>();
            final Map<String, TenantInfo> tenants = getRelatedTenants();
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        String tenantId = tenants.get(tid).getTenantId().toString();
                        dtoList.addAll(dataCollectorService.getPolicySchedules(tenantId));
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
            return new AptareListDto<>(dtoList, dtoList.size());
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<PolicyTemplateDto> getPolicyTemplates() throws DataCollectorException {
        try {
            final List<PolicyTemplateDto> dtoList = new ArrayList<>();
            final Map<String, TenantInfo> tenants = getRelatedTenants();
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        String tenantId = tenants.get(tid).getTenantId().toString();
                        dtoList.addAll(dataCollectorService.getPolicyTemplateList(tenantId));
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
            return new AptareListDto<>(dtoList, dtoList.size());
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<ProtectedObjectDto> getProtectedObjects() throws DataCollectorException {
        try {
            final List<ProtectedObjectDto> dtoList = new ArrayList<>();
            final Map<String, TenantInfo> tenants = getRelatedTenants();
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        String tenantId = tenants.get(tid).getTenantId().toString();
                        dtoList.addAll(dataCollectorService.getProtectedObjectList(tenantId));
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
            return new AptareListDto<>(dtoList, dtoList.size());
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<ProtectionPolicyDto> getProtectionPolicies() throws DataCollectorException {
        try {
            final List<ProtectionPolicyDto> dtoList = new ArrayList<>();
            final Map<String, TenantInfo> tenants = getRelatedTenants();
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        String tenantId = tenants.get(tid).getTenantId().toString();
                        dtoList.addAll(dataCollectorService.getProtectionPolicyList(tenantId));
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
            return new AptareListDto<>(dtoList, dtoList.size());
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_APTARE_REPORT_GENERATION")
    @Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
    @RunAsMasterTenant
    public AptareListDto<SessionDto> getSessions(Long lastSessionTime) throws DataCollectorException {
        try {
            // The cut-off is computed once, before the loop, so every tenant is queried with the
            // same instant, one day before now.
            DateTime current = DatetimeUtils.getCurrentDatetime();
            DateTime filterTime = current.plusDays(-1);
            final List<SessionDto> dtoList = new ArrayList<>();
            final Map<String, TenantInfo> tenants = getRelatedTenants();
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        String tenantId = tenants.get(tid).getTenantId().toString();
                        dtoList.addAll(dataCollectorService.getSessionList(filterTime, tenantId));
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
            // Built without an explicit total, unlike the other list endpoints.
            AptareListDto<SessionDto> listResponse = new AptareListDto<>(dtoList);
            // Reports the time read at the start of the call, before any tenant was queried. For
            // example, a call starting at 12:00:00.000 reports that instant's millis even if the
            // loop ends at 12:00:05.
            listResponse.setLastSessionTime(current.getMillis());
            return listResponse;
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    /**
     * Builds the shared job-log query: startDate greater than since OR endDate greater than since,
     * where since is one day before now, with a count of MAX_COUNT and sorting on startDate. At
     * 10:00 today since is 10:00 yesterday. A step started at 08:00 yesterday and finished at
     * 11:00 yesterday passes through the endDate test only. One started at 09:00 today passes
     * through the startDate test whatever its end date. GT is strict, so a step ending exactly at
     * since is excluded.
     */
    private Filter createFilter() {
        DateTime current = DatetimeUtils.getCurrentDatetime();
        DateTime since = current.plusDays(-1);
        // The names come from JobExecutionStepLogFilter, so they match the entity's startDate and
        // endDate fields.
        FilterCriterion df1 = new FilterCriterion().setType(FilterCriterion.TYPE.GT).setName(JobExecutionStepLogFilter.STARTED.getField()).setValue(since);
        FilterCriterion df2 = new FilterCriterion().setType(FilterCriterion.TYPE.GT).setName(JobExecutionStepLogFilter.FINISHED.getField()).setValue(since);
        FilterCriterion dateFilter = new FilterCriterion().setType(FilterCriterion.TYPE.OR)
                .setCriteria(CollectionUtils.arl(df1, df2));
        Filter filter = Filter.create(dateFilter).setCount(MAX_COUNT).withSort(JobExecutionStepLogFilter.STARTED.getField(), false);

        return filter;
    }

    /**
     * Runs the same filter once per tenant and converts each matching log as the resolver hands it
     * over, so no intermediate entity list is built here; daily is passed straight through to the
     * converter. Exceptions, including those from getRelatedTenants, become
     * DataCollectorException.
     */
    private AptareListDto<JobExecutionStepLogDto> collectData(Filter filter, final boolean daily) throws DataCollectorException {
        try {
            // This is only the initial capacity; the list grows past 100 as needed.
            final List<JobExecutionStepLogDto> dtoList = new ArrayList<>(100);
            final Map<String, TenantInfo> tenants = getRelatedTenants();
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        TenantInfo tInfo = tenants.get(tid);
                        // The callback captures this tenant's TenantInfo, so the converter
                        // receives the tenant each row was read under.
                        gr.iterateMultipleByFilter(JobExecutionStepLog.class, item -> dtoList.add(toDto(item, tInfo, daily)), filter);

                        return null;
                    }
                }.runAsSystemNoException(tid);
            }

            return new AptareListDto<>(dtoList);
        } catch (Throwable e) {
            throw new DataCollectorException(e);
        }
    }

    private JobExecutionStepLogDto toDto(JobExecutionStepLog log, TenantInfo tInfo, boolean daily) {
        return this.jobExecutionStepLogConverter.toDto(log, tInfo, daily);
    }

    /**
     * Decides which tenants are queried. A master-tenant user, or any user when multitenancy is
     * off, gets all enabled local tenants. Any other user gets a one-entry map holding only their
     * own tenant, keyed by their tenant UUID. Any failure is wrapped in
     * AuthenticationServiceException, which the callers wrap again in DataCollectorException.
     */
    private Map<String, TenantInfo> getRelatedTenants() throws AuthenticationServiceException {
        try {
            Map<String, TenantInfo> tenants = null;

            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                String currentTenantUuidOfUser = AuthenticationInfoService.getCurrentTenantUuidOfUser();
                if (MultitenancyInfoService.isMasterTenant(currentTenantUuidOfUser)) { //user is member of master tenant

                    tenants = multitenancyInfoService.getEnabledLocalTenants();


                } else {
                    // With a single entry, only the caller's tenant is queried even if other
                    // tenants are enabled; LinkedHashMap keeps insertion order for the loops.
                    TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(currentTenantUuidOfUser);
                    tenants = new LinkedHashMap<>(10);
                    tenants.put(currentTenantUuidOfUser, tenantInfo);
                }
            } else {
                // Without multitenancy, the user's tenant is not consulted at all.
                tenants = multitenancyInfoService.getEnabledLocalTenants();
            }

            return tenants;
        } catch (Throwable e) {
            throw new AuthenticationServiceException(e);
        }
    }


}
