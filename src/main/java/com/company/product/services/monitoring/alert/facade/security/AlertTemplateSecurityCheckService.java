/*
 * Gates saving an alert template on how many templates the DTO's hypervisor type already has,
 * using the count from AlertTemplateService.
 */
package com.company.product.services.monitoring.alert.facade.security;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AlertTemplateSecurityCheckService")
public class AlertTemplateSecurityCheckService {

    @Autowired
    private AlertTemplateService alertTemplateService;

    /**
     * Allows a save when fewer than 100 alert templates of the same HvType exist, or when the DTO already has a vid.
     */
    public <T extends AlertTemplateDto> boolean canSave(T alertTemplateDto) {
        // The DTO's hv type is converted to CommonConstants.HvType before counting, so the limit
        // applies per hypervisor type. With 99 templates a new one is allowed; with 100 a new one
        // is refused, while a DTO carrying a vid still passes.
        Integer totalCount = alertTemplateService.getAlertTemplateCount(DtoHelperService.convertTo(CommonConstants.HvType.class, alertTemplateDto.getHvType()));
        Integer defaultLimit = 100;
        //new templates are allowed below the limit, existing ones (with a vid) can always be saved
        return (totalCount < defaultLimit || alertTemplateDto.getVid() != null);
    }
}
