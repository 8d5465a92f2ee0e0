/*
 * Persists the settings of a check-condition step as plain nullable columns, with no logic. They
 * hold what to look for and where, and, for each outcome, an action type with an optional target
 * action uuid. SiteRecoveryAction.getDetails returns this record for CHECK_CONDITION.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of an action that checks a condition (whether a resource answers) and picks the action to go
 * on with when it holds or not.
 */
@Entity
@Table(name = "SiteRecoveryCheckConditionActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryCheckConditionActionDetails {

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

    public enum ACTION_TYPE {
        RUN, SKIP, GO_TO, STOP
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ConditionType", nullable = true)
    private CONDITION_TYPE conditionType;

    @Basic
    @Column(name = "ResourceType", nullable = true)
    private RESOURCE_TYPE resourceType;

    @Basic
    @Column(name = "IdentificationMethod", nullable = true)
    private IDENTIFICATION_METHOD identificationMethod;

    @Basic
    @Column(name = "IdentificationMethodOption", nullable = true)
    private IDENTIFICATION_METHOD_OPTIONS identificationMethodOption;

    @Basic
    @Column(name = "SearchString", nullable = true)
    private String searchString;

    @Basic
    @Column(name = "SourceEndpoint", nullable = true)
    private SOURCE_ENDPOINT sourceEndpoint;

    /**
     * transporterId and ipHostname are separate nullable columns. Nothing in this class requires
     * either one to be set for any sourceEndpoint value.
     */
    @Basic
    @Column(name = "TransporterId", nullable = true)
    private Long transporterId;

    @Basic
    @Column(name = "IpHostname", nullable = true)
    private String ipHostname;

    /**
     * Each outcome is a pair: an ACTION_TYPE and a target action uuid, which is a string of the
     * kind SiteRecoveryAction.uuid holds. The two values are stored independently of each other.
     */
    @Basic
    @Column(name = "ActionIfTrueType", nullable = true)
    private ACTION_TYPE actionIfTrueType;

    @Basic
    @Column(name = "ActionIfTrueTargetActionUuid", nullable = true)
    private String actionIfTrueTargetActionUuid;

    /**
     * This pair mirrors the true-outcome pair and applies when the condition does not hold.
     */
    @Basic
    @Column(name = "ActionIfFalseType", nullable = true)
    private ACTION_TYPE actionIfFalseType;

    @Basic
    @Column(name = "ActionIfFalseTargetActionUuid", nullable = true)
    private String actionIfFalseTargetActionUuid;
}
