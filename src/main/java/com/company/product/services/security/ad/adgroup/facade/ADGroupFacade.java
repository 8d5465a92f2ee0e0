/*
 * Remote API endpoint for AD group management, where each method is gated by a permission and the
 * write methods also by licence properties. Read methods scope by tenant: the master tenant passes
 * a null tenant id, and any other tenant passes its own identifier. Lists come from ADGroupService
 * or the data-mining service and are mapped into API DTOs. Writes wrap their arguments in the core
 * request objects and hand them to ADGroupService. Every thrown error, Errors included, is wrapped
 * in ADGroupManagementException, so remote callers see one exception type.
 */
package com.company.product.services.security.ad.adgroup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.ad.adgroup.ADGroupManagement;
import com.company.product.api.services.userrole.ad.adgroup.ADGroupManagementException;
import com.company.product.api.services.userrole.ad.adgroup.call.ADGroupListRequest;
import com.company.product.api.services.userrole.ad.adgroup.dto.ADGroupBasicInfoDto;
import com.company.product.api.services.userrole.ad.adgroup.dto.ADGroupShortDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.ad.adgroup.core.call.AssignRoleForADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DeleteADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DisableADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.adgroup.mining.AdGroupDataMiningService;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListRequest;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListResponse;
import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ADGroupManagement.class)
public class ADGroupFacade implements ADGroupManagement {
    @Autowired
    private ADGroupService adGroupService;
    @Autowired
    private AdGroupDataMiningService adGroupDataMiningService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    public List<ADGroupShortDto> getAllGroups() throws ADGroupManagementException {
        try {
            // Same tenant rule as the list criteria: null for the master tenant, otherwise the
            // caller's tenant identifier.
            String tid = !MultitenancyInfoService.isMasterTenant()? MultitenancyInfoService.getTenantIdentifier(): null;
            List<ADGroup> adGroups = adGroupService.getAllGroups(tid);
            // Keeps only id and name and sorts by natural String order on name, which is
            // case-sensitive, so "Zeta" comes before "alpha".
            return adGroups.stream().map(item-> new ADGroupShortDto().setId(item.getId()).setName(item.getName())).sorted(Comparator.comparing(ADGroupShortDto::getName)).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    public ListResponse<ADGroupBasicInfoDto> listADGroup(ADGroupListRequest request) throws ADGroupManagementException {
        try {
            // Translates the UI filter into data-mining criteria; see createGetGroupListRequest
            // for how each criterion is mapped.
            GetADGroupListRequest cri = createGetGroupListRequest(request);
            GetADGroupListResponse adGroupListDto = adGroupDataMiningService.listADGroups(cri);
            List<ADGroupInfoDto> adGroups = adGroupListDto.getData();
            // The disabled flag is derived by the service from three inputs: the group state, the
            // domain state and the role's licence flag. disabledAdDomain is true only when the
            // domain state is DISABLED. The role name shown depends on whether the caller is the
            // master tenant and on the role's tenant type and name.
            List<ADGroupBasicInfoDto> collect = adGroups.stream().map(
                    adGroup -> new ADGroupBasicInfoDto()
                            .setId(adGroup.getId())
                            .setName(adGroup.getName())
                            .setDisabled(adGroupService.isDisabledADGroup(adGroup.getState(),adGroup.getAdDomainState(),adGroup.getIsRoleDisabledByUnsupportedLicense()))
                            .setDisabledAdDomain(ADDomain.STATE.DISABLED == adGroup.getAdDomainState())
                            .setNumberUsers(adGroup.getNumberUsers())
                            .setRoleId(adGroup.getRoleId())
                            .setRoleName(UserRoleUtils.getRoleName(adGroup.getRoleName(), MultitenancyInfoService.isMasterTenant(), adGroup.getRoleTenantType(), adGroup.getRoleTenantName()))
                            .setTenantUuid(adGroup.getTenantUuid())
                            .setTenantId(adGroup.getTenantId())
                            .setTenantName(adGroup.getTenantName())
                            .setIsRoleDisabledByUnsupportedLicense(adGroup.getIsRoleDisabledByUnsupportedLicense())
            ).collect(Collectors.toList());
            // The total comes from the query response, not the size of this page, so paging
            // controls can show the full count.
            return new ListResponse<>(collect, adGroupListDto.getTotal());
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void disableADGroups(boolean enable, Long... ids) throws ADGroupManagementException {
        try {
            adGroupService.disableADGroups(
                    new DisableADGroupsRequest()
                            .setIds(ids)
                            .setEnable(enable)
            );
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void deleteADGroups(Long... ids) throws ADGroupManagementException {
        try {
            adGroupService.deleteADGroups(
                    new DeleteADGroupsRequest()
                            .setIds(ids)
            );
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = {
            LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION},
            value = {true, true}
    )
    public void assignRoleForADGroups(Long roleId, Long... ids) throws ADGroupManagementException {
        try {
            adGroupService.assignRoleForADGroups(
                    new AssignRoleForADGroupsRequest()
                            .setIds(ids)
                            .setRoleId(roleId)
            );
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }

    /**
     * Dereferences request.getFilter() repeatedly, so the request must carry a filter.
     */
    private GetADGroupListRequest createGetGroupListRequest(ADGroupListRequest request) {
        GetADGroupListRequest cri = new GetADGroupListRequest();
        String tid = !MultitenancyInfoService.isMasterTenant()? MultitenancyInfoService.getTenantIdentifier(): null;
        // Ascending only when the filter's flag is exactly Boolean.TRUE; null or false both give
        // descending.
        cri.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc()))
                .setSortColumnName(request.getFilter().getSort())
                .setStart(request.getFilter().getStart())
                .setCount(request.getFilter().getCount());
        cri.setTid(tid);
        request.getFilter().getCriteria();
        // These five criteria are copied unconditionally, whatever the accessors return when the
        // criterion is absent; the ones below are set only when present.
        cri.setName(request.getStringValue("name"));
        cri.setRoleIds(request.getListLongValue("role"));
        cri.setNumberUserFrom(request.getNumberUserFrom());
        cri.setNumberUserTo(request.getNumberUserTo());
        cri.setTenantIds(request.getListStringValue("tenant"));
        if(request.containsCriterion("status")){
            // Only a status equal to ENABLED's ordinal (0) selects ENABLED; any other value, such
            // as 1 or 2, selects DISABLED, so DELETED is never requested here.
            cri.setState(ADGroup.STATE.ENABLED.ordinal() == request.getIntValue("status")? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED);
        }
        if(request.containsCriterion("search_name")){
            cri.setSearchName(request.getStringValue("search_name"));
        }
        if(request.containsCriterion("number_users")){
            cri.setNumberOfUsers(request.getIntValue("number_users"));
        }
        if(request.containsCriterion("search_roleName")){
            cri.setRoleName(request.getStringValue("search_roleName"));
        }
        if(request.containsCriterion("search_tenant")){
            // Converts the string criterion into a TENANT_TYPE constant through DtoHelperService
            // before setting it.
            cri.setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, request.getStringValue("search_tenant")));
        }
        if(request.containsCriterion("search_tenantName")){
            cri.setTenantName(request.getStringValue("search_tenantName"));
        }
        return cri;
    }

}
