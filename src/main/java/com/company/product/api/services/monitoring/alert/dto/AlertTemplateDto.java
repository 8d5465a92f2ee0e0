/*
 * Full alert template as saved and fetched: who to mail, its severity, rules, covered containers
 * and objects, excluded vids, hypervisor type, state, and Joda added and updated times.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplateDto {
    private String vid;
    private String name;
    private String description;
    private String emailAddress;
    /**
     * A primitive boolean, so Lombok generates isSentMail() and the value is false when not set.
     */
    private boolean sentMail;
    private String type;
    private ApiConstants.MONITORING_ALERT_SEVERITY severity;
    private List<AlertRuleDto> rules;
    private AlertContainerDto[] containers;
    private AlertObjectDto[] objects;
    private String[] excludedVid;
    private ApiConstants.HvType hvType;
    private DateTime added;
    private ApiConstants.MONITORING_ALERT_STATE state;
    private DateTime updated;
}
