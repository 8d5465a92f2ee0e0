/*
 * Remote-callable entry point for alert template management and for looking up inventory nodes by
 * vid. Spring Security guards the methods. Template reads need the monitoring access permission
 * and changes need the edit permission. Saving also passes the dto to a security-check bean before
 * the body runs. Each template method converts API enums into internal ones through
 * DtoHelperService, builds an internal request object and delegates to AlertTemplateService,
 * wrapping any Exception in AlertTemplateManagementException. The node lookup uses
 * InventoryNodeService and InventoryManagementException instead.
 */
package com.company.product.services.monitoring.alert.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.monitoring.alert.AlertTemplateManagement;
import com.company.product.api.services.monitoring.alert.AlertTemplateManagementException;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateStateRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplatesRequestDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.alert.core.call.AlertTemplateStateRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(AlertTemplateManagement.class)
public class AlertTemplateFacade implements AlertTemplateManagement {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    @Autowired
    private AlertTemplateService alertTemplateService;
    /**
     * Used only by getAlertTemplateNodes, to fetch inventory nodes for a list of vids.
     */
    @Autowired
    private InventoryNodeService inventoryNodeService;

    /**
     * Copies the filter and the two search flags into an AlertTemplatesRequest and returns the
     * service's items and total unchanged in a ListResponse.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_ACCESS_MONITORING"})
    @Override
    public ListResponse<AlertTemplateDto> listAlertTemplates(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException {
        try {
            final AlertTemplatesRequest request = new AlertTemplatesRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

            final AlertTemplatesResponse response = alertTemplateService.listAlertTemplates(request);
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_ACCESS_MONITORING"})
    @Override
    public AlertTemplateSummaryDto getAlertTemplateSummary(ApiConstants.HvType hvType) throws AlertTemplateManagementException {
        try {
            return alertTemplateService.getAlertTemplateSummary(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_ACCESS_MONITORING"})
    @Override
    public AlertTemplateDto getAlertTemplate(String vid, ApiConstants.HvType hvType) throws AlertTemplateManagementException {
        try {
            // This check sits inside the try, so a null vid surfaces wrapped in
            // AlertTemplateManagementException.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", "alertVid");

            return alertTemplateService.getAlertTemplate(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * Both guards must pass before the body runs: the edit permission, and a true result from
     * AlertTemplateSecurityCheckService.canSave for the incoming dto.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    @PreAuthorize("@AlertTemplateSecurityCheckService.canSave(#dto)")
    @Override
    public void saveAlertTemplate(AlertTemplateDto dto) throws AlertTemplateManagementException {
        // This check sits outside the try, so a null dto raises whatever ValidationUtils throws,
        // unwrapped by AlertTemplateManagementException.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");

        try {
            // Type and severity are converted into the AlertTemplate nested enums, and hvType into
            // the internal hypervisor type. The remaining fields are copied straight from the dto.
            final SaveAlertTemplateRequest request = new SaveAlertTemplateRequest()
                    .setVid(dto.getVid())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setEmailAddress(dto.getEmailAddress())
                    .setIsSentMail(dto.isSentMail())
                    .setType(DtoHelperService.convertTo(AlertTemplate.ALERT_TYPE.class, dto.getType()))
                    .setSeverity(DtoHelperService.convertTo(AlertTemplate.SEVERITY_TYPE.class, dto.getSeverity()))
                    .setRules(dto.getRules())
                    .setContainers(dto.getContainers())
                    .setObjects(dto.getObjects())
                    .setExcludedVid(dto.getExcludedVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()));
            // Set apart from the chain; it flags the request for asynchronous handling by the
            // service.
            request.setAsync(true);

            alertTemplateService.saveAlertTemplate(request);
        } catch (Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    @Override
    public void updateAlertTemplateState(AlertTemplateStateRequestDto requestDto) throws AlertTemplateManagementException {
        try {
            // Enable is true only when the state equals ENABLED. Any other state, null included,
            // produces false, so the call disables the template rather than failing.
            final AlertTemplateStateRequest request = new AlertTemplateStateRequest()
                    .setVid(requestDto.getVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                    .setEnable(ApiConstants.MONITORING_ALERT_STATE.ENABLED.equals(requestDto.getState()));

            alertTemplateService.setAlertTemplateState(request);
        } catch (Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    @Override
    public void deleteAlertTemplate(String[] vids, ApiConstants.HvType hvType) throws AlertTemplateManagementException {
        try {
            // The vids array goes to the service as is, with no null or length check at this
            // level.
            alertTemplateService.deleteAlertTemplate(vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * Not a template call. It is open to the master tenant, needs the basic inventory view
     * permission, and reports errors as InventoryManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public ListResponse<InventoryNode> getAlertTemplateNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException {
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", "vidList");
        // Accepts 1 to 20000 vids. An empty array or one with 20001 entries is rejected here, and
        // like the null check above it is raised outside the try, so it is not wrapped.
        ValidationUtils.assertInRange(vidList, 1, 20000, "common.error.array.length", "vidList", 1, 20000);
        // Catches Throwable rather than Exception, so even errors from the node lookup come back
        // wrapped in InventoryManagementException.
        try {
            final InventoryNode[] nodes = inventoryNodeService.get(fillInExtendedInfo, vidList);
            // Arrays.asList gives a fixed-size list backed by the nodes array, so adding or
            // removing items on it fails.
            return new ListResponse<>(Arrays.asList(nodes));
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }
}
