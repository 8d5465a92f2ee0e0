/*
 * Details of a check-condition step: which resource to look for, how to identify and match it, and
 * which endpoint searches. A true branch and a false branch each pair an ACTION_TYPE with a target
 * action uuid.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryCheckConditionActionDetailsDto {

    public enum CONDITION_TYPE {
        EXISTS, NOT_EXISTS
    }

    public enum RESOURCE_TYPE {
        VM, HOST
    }

    public enum IDENTIFICATION_METHOD {
        NAME, IP_ADDRESS, HOSTNAME
    }

    public enum IDENTIFICATION_METHOD_OPTIONS {
        EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH
    }

    public enum SOURCE_ENDPOINT {
        DIRECTOR, TRANSPORTER
    }

    /**
     * One set of outcomes serves both branches of the condition.
     */
    public enum ACTION_TYPE {
        RUN, SKIP, GO_TO, STOP
    }

    /**
     * Holds a step uuid, the form SiteRecoveryActionDto.uuid takes.
     */
    private String actionIfFalseTargetActionUuid;
    private ACTION_TYPE actionIfFalseType;
    private String actionIfTrueTargetActionUuid;
    private ACTION_TYPE actionIfTrueType;
    private CONDITION_TYPE conditionType;
    private IDENTIFICATION_METHOD identificationMethod;
    private IDENTIFICATION_METHOD_OPTIONS identificationMethodOption;
    private String ipHostname;
    private RESOURCE_TYPE resourceType;
    private String searchString;
    private SOURCE_ENDPOINT sourceEndpoint;
    /**
     * Both an id and a vid of the transporter are carried; nothing here keeps them consistent.
     */
    private Long transporterId;
    private String transporterVid;
}
