/*
 * Declares the alert template operations: filtered listing, a summary, fetch, save, state change,
 * delete, and resolving inventory nodes. Lookups and deletes identify templates by a vid paired
 * with a hypervisor type. All template methods throw AlertTemplateManagementException.
 */
package com.company.product.api.services.monitoring.alert;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateStateRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplatesRequestDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remote API of AlertTemplateFacade; the facade implements it.
 */
public interface AlertTemplateManagement {

    ListResponse<AlertTemplateDto> listAlertTemplates(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException;

    AlertTemplateSummaryDto getAlertTemplateSummary(ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    /**
     * The vid alone does not pick the template; the hypervisor type is passed next to it.
     */
    AlertTemplateDto getAlertTemplate(String vid, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    void saveAlertTemplate(AlertTemplateDto dto) throws AlertTemplateManagementException;

    void updateAlertTemplateState(AlertTemplateStateRequestDto requestDto) throws AlertTemplateManagementException;

    /**
     * Takes an array of vids, so one call can delete several templates of one hypervisor type.
     */
    void deleteAlertTemplate(String[] vids, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    /**
     * Failures here come as InventoryManagementException, so callers need a separate catch. The
     * varargs vid list may also be called with no arguments.
     */
    ListResponse<InventoryNode> getAlertTemplateNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;
}
