/*
 * JPA entity holding one re-IP rule: source and target addresses with subnet masks, optional
 * gateway and DNS settings, and added and updated timestamps. Rows live in the ReIpRules table
 * with database-generated ids and sit in Hibernate's second-level cache with read-write
 * concurrency. Fluent setters return the entity so ReIpService.save can copy a request in one
 * chain, and getName gives the source IP as the rule's name under Identifiable.
 */
package com.company.product.services.job.reip.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly, so the fluent setters take no
 * part in loading or storing rows.
 */
@Entity
@Table(name = "ReIpRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ReIpRule implements Identifiable {

    /**
     * No-argument constructor that JPA needs to instantiate rows, also used by ReIpService.save
     * for new rules.
     */
    public ReIpRule() {
    }

    /**
     * IDENTITY generation leaves id null until the insert, after which the database-assigned value
     * is set; save reads it only after gr.save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Source and target addresses and masks are non-nullable columns, while the gateway and DNS
     * columns below accept null.
     */
    @Basic
    @Column(name = "SourceIp", nullable = false)
    private String sourceIp;

    @Basic
    @Column(name = "SourceSubnetMask", nullable = false)
    private String sourceSubnetMask;

    @Basic
    @Column(name = "TargetIp", nullable = false)
    private String targetIp;

    @Basic
    @Column(name = "TargetSubnetMask", nullable = false)
    private String targetSubnetMask;

    @Basic
    @Column(name = "DefaultGateway", nullable = true)
    private String defaultGateway;

    @Basic
    @Column(name = "PrimaryDns", nullable = true)
    private String primaryDns;

    @Basic
    @Column(name = "SecondaryDns", nullable = true)
    private String secondaryDns;

    @Basic
    @Column(name = "DnsSuffix", nullable = true)
    private String dnsSuffix;

    /**
     * Both timestamps are stored through the custom Hibernate type named here instead of a default
     * mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Code that handles entities through Identifiable therefore shows a rule by its source
     * address.
     */
    @Override
    public String getName() {
        return getSourceIp();
    }

    /**
     * Like every setter here, returns this so calls can be chained.
     */
    public ReIpRule setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public ReIpRule setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
        return this;
    }

    public String getSourceSubnetMask() {
        return sourceSubnetMask;
    }

    public ReIpRule setSourceSubnetMask(String sourceSubnetMask) {
        this.sourceSubnetMask = sourceSubnetMask;
        return this;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public ReIpRule setTargetIp(String targetIp) {
        this.targetIp = targetIp;
        return this;
    }

    public String getTargetSubnetMask() {
        return targetSubnetMask;
    }

    public ReIpRule setTargetSubnetMask(String targetSubnetMask) {
        this.targetSubnetMask = targetSubnetMask;
        return this;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public ReIpRule setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
        return this;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public ReIpRule setPrimaryDns(String primaryDns) {
        this.primaryDns = primaryDns;
        return this;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }

    public ReIpRule setSecondaryDns(String secondaryDns) {
        this.secondaryDns = secondaryDns;
        return this;
    }

    public String getDnsSuffix() {
        return dnsSuffix;
    }

    public ReIpRule setDnsSuffix(String dnsSuffix) {
        this.dnsSuffix = dnsSuffix;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public ReIpRule setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public ReIpRule setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Leaves out the added and updated timestamps.
     */
    @Override
    public String toString() {
        return "ReIpRule{" +
                "id=" + id +
                ", sourceIp='" + sourceIp + '\'' +
                ", sourceSubnetMask='" + sourceSubnetMask + '\'' +
                ", targetIp='" + targetIp + '\'' +
                ", targetSubnetMask='" + targetSubnetMask + '\'' +
                ", defaultGateway='" + defaultGateway + '\'' +
                ", primaryDns='" + primaryDns + '\'' +
                ", secondaryDns='" + secondaryDns + '\'' +
                ", dnsSuffix='" + dnsSuffix + '\'' +
                '}';
    }
}
