/*
 * Decides whether a monitoring DTO may be saved by combining two licensing checks: a general
 * permission to create monitoring, and a limit check over the source identifiers of the DTO's
 * objects together with its HvType converted to the CommonConstants enum. Both checks always run,
 * and saving is allowed only when both pass.
 */
package com.company.product.services.monitoring.metric.facade.security;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.monitoring.metric.dto.MonitoringDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageResponse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("MonitoringSecurityCheckService")
public class MonitoringSecurityCheckService {
    @Autowired
    private LicensingService licensingService;

    public <T extends MonitoringDto> boolean canSave(T dto) {
        // Проверка лицензии
        boolean licensingValid = licensingService.canDo(LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, false);

        // Проверка лимита
        MonitoringObjectDto[] dtos = dto.getObjects();
        // Collects each object's source vid in array order, keeping duplicates and nulls; an empty
        // array yields an empty list, while a null array makes Arrays.stream throw
        // NullPointerException.
        List<String> vids = Arrays.stream(dtos)
                .map(MonitoringObjectDto::getSourceVid)
                .collect(Collectors.toList());
        CheckLimitedMonitoringItemUsageResponse checkResponse = licensingService.checkValidLimitedMonitoringItemUsages(
                vids,
                DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()));

        // A null limit response counts as a failed check rather than an error, so false comes back
        // whenever the license is denied, the response is missing or isLimits is false.
        return licensingValid && checkResponse != null && checkResponse.isLimits();
    }
}
