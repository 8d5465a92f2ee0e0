/*
 * JPA entity holding one tenant's license allocation as a row of TenantLicenseAllocationInfo,
 * accessed through its fields and cached read-write. Every counter except allocatedMonitoredVms
 * comes as an actual and a desired field, both starting at zero. The plain setters write either
 * side directly. applyDesired copies every desired value onto its actual field and rollbackDesired
 * copies the other way, so a staged change is committed or discarded as a whole. All setters
 * return the instance so calls chain.
 */
package com.company.product.services.multitenancy.tenant.model;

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

/**
 * License units allocated to a tenant. Each value has a desired twin that edits write; the
 * actual value follows once the change is applied. Sizes are in bytes.
 */
@Entity
@Table(name = "TenantLicenseAllocationInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LicenseAllocationInfo implements Identifiable {

    /**
     * Generated by the database identity column when the row is inserted; null before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Every counter starts at zero, so a new allocation already satisfies the not-null columns
     * before anything is set.
     */
    @Basic
    @Column(name = "Allocated", nullable = false)
    private Integer allocated = 0;

    /**
     * Staged value for allocated; it becomes the actual value only through applyDesired.
     */
    @Basic
    @Column(name = "AllocatedDesired", nullable = false)
    private Integer allocatedDesired = 0;

    @Basic
    @Column(name = "AllocatedForRtr", nullable = false)
    private Integer allocatedForRtr = 0;

    @Basic
    @Column(name = "AllocatedForRtrDesired", nullable = false)
    private Integer allocatedForRtrDesired = 0;

    @Basic
    @Column(name = "AllocatedForMonitoring", nullable = false)
    private Integer allocatedForMonitoring = 0;

    @Basic
    @Column(name = "AllocatedForMonitoringDesired", nullable = false)
    private Integer allocatedForMonitoringDesired = 0;

    @Basic
    @Column(name = "AllocatedProtectedVms", nullable = false)
    private Integer allocatedProtectedVms = 0;

    @Basic
    @Column(name = "AllocatedProtectedVmsDesired", nullable = false)
    private Integer allocatedProtectedVmsDesired = 0;

    @Basic
    @Column(name = "AllocatedProtectedVmsForRtr", nullable = false)
    private Integer allocatedProtectedVmsForRtr = 0;

    @Basic
    @Column(name = "AllocatedProtectedVmsForRtrDesired", nullable = false)
    private Integer allocatedProtectedVmsForRtrDesired = 0;

    @Basic
    @Column(name = "AllocatedEc2Instances", nullable = false)
    private Integer allocatedEc2Instances = 0;

    @Basic
    @Column(name = "AllocatedEc2InstancesDesired", nullable = false)
    private Integer allocatedEc2InstancesDesired = 0;

    @Basic
    @Column(name = "AllocatedPhysicalServers", nullable = false)
    private Integer allocatedPhysicalServers = 0;

    @Basic
    @Column(name = "AllocatedPhysicalServersDesired", nullable = false)
    private Integer allocatedPhysicalServersDesired = 0;

    @Basic
    @Column(name = "AllocatedPhysicalWorkstations", nullable = false)
    private Integer allocatedPhysicalWorkstations = 0;

    @Basic
    @Column(name = "AllocatedPhysicalWorkstationsDesired", nullable = false)
    private Integer allocatedPhysicalWorkstationsDesired = 0;

    @Basic
    @Column(name = "AllocatedOffice365Users", nullable = false)
    private Integer allocatedOffice365Users = 0;

    @Basic
    @Column(name = "AllocatedOffice365UsersDesired", nullable = false)
    private Integer allocatedOffice365UsersDesired = 0;

    @Basic
    @Column(name = "AllocatedOracleDatabases", nullable = false)
    private Integer allocatedOracleDatabases = 0;

    @Basic
    @Column(name = "AllocatedOracleDatabasesDesired", nullable = false)
    private Integer allocatedOracleDatabasesDesired = 0;

    /**
     * Long rather than Integer, so a size such as 3000000000, above the Integer maximum of
     * 2147483647, can be stored.
     */
    @Basic
    @Column(name = "AllocatedTotalNasSize", nullable = false)
    private Long allocatedTotalNasSize = 0L;

    @Basic
    @Column(name = "AllocatedTotalNasSizeDesired", nullable = false)
    private Long allocatedTotalNasSizeDesired = 0L;

    /**
     * Has no desired twin, so applyDesired and rollbackDesired never touch it; it changes only
     * through its own setter.
     */
    @Basic
    @Column(name = "AllocatedMonitoredVms", nullable = false)
    private Integer allocatedMonitoredVms = 0;

    /**
     * Makes the desired values the actual ones.
     */
    public LicenseAllocationInfo applyDesired() {
        // For example, allocated 5 with allocatedDesired 8 becomes 8 here; the desired fields keep
        // their values, so both sides are equal afterwards.
        this.allocated = this.allocatedDesired;
        this.allocatedForRtr = this.allocatedForRtrDesired;
        this.allocatedForMonitoring = this.allocatedForMonitoringDesired;
        this.allocatedProtectedVms = this.allocatedProtectedVmsDesired;
        this.allocatedProtectedVmsForRtr = this.allocatedProtectedVmsForRtrDesired;
        this.allocatedEc2Instances = this.allocatedEc2InstancesDesired;
        this.allocatedPhysicalServers = this.allocatedPhysicalServersDesired;
        this.allocatedPhysicalWorkstations = this.allocatedPhysicalWorkstationsDesired;
        this.allocatedOffice365Users = this.allocatedOffice365UsersDesired;
        this.allocatedOracleDatabases = this.allocatedOracleDatabasesDesired;
        this.allocatedTotalNasSize = this.allocatedTotalNasSizeDesired;
        // Returns this so the call can be chained with further setters before saving.
        return this;
    }

    /**
     * Drops the desired values, putting the actual ones back.
     */
    public LicenseAllocationInfo rollbackDesired() {
        // With allocated 5 and allocatedDesired 8, allocatedDesired goes back to 5, discarding the
        // staged 8; the actual values are not changed.
        this.allocatedDesired = this.allocated;
        this.allocatedForRtrDesired = this.allocatedForRtr;
        this.allocatedForMonitoringDesired = this.allocatedForMonitoring;
        this.allocatedProtectedVmsDesired = this.allocatedProtectedVms;
        this.allocatedProtectedVmsForRtrDesired = this.allocatedProtectedVmsForRtr;
        this.allocatedEc2InstancesDesired = this.allocatedEc2Instances;
        this.allocatedPhysicalServersDesired = this.allocatedPhysicalServers;
        this.allocatedPhysicalWorkstationsDesired = this.allocatedPhysicalWorkstations;
        this.allocatedOffice365UsersDesired = this.allocatedOffice365Users;
        this.allocatedOracleDatabasesDesired = this.allocatedOracleDatabases;
        this.allocatedTotalNasSizeDesired = this.allocatedTotalNasSize;
        return this;
    }

    @Override
    public String getName() {
        // The allocation carries no name, so this always returns null to Identifiable callers.
        return null;
    }

    public Long getId() {
        return id;
    }

    public LicenseAllocationInfo setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Returns the committed count, which may lag behind allocatedDesired while a change is
     * pending.
     */
    public Integer getAllocated() {
        return allocated;
    }

    /**
     * Writes the actual value directly without staging, so allocatedDesired keeps what it held;
     * with desired 8, setAllocated(10) followed by applyDesired leaves allocated at 8.
     */
    public LicenseAllocationInfo setAllocated(Integer allocated) {
        this.allocated = allocated;
        return this;
    }

    /**
     * Differs from getAllocated only while a staged change has been neither applied nor rolled
     * back.
     */
    public Integer getAllocatedDesired() {
        return allocatedDesired;
    }

    /**
     * Stages a new count; it takes effect on applyDesired and is undone by rollbackDesired.
     */
    public LicenseAllocationInfo setAllocatedDesired(Integer allocatedDesired) {
        this.allocatedDesired = allocatedDesired;
        return this;
    }

    public Integer getAllocatedForRtr() {
        return allocatedForRtr;
    }

    /**
     * Like setAllocated, this bypasses staging; the Rtr desired value still wins on the next
     * applyDesired.
     */
    public LicenseAllocationInfo setAllocatedForRtr(Integer allocatedForRtr) {
        this.allocatedForRtr = allocatedForRtr;
        return this;
    }

    public Integer getAllocatedForRtrDesired() {
        return allocatedForRtrDesired;
    }

    public LicenseAllocationInfo setAllocatedForRtrDesired(Integer allocatedForRtrDesired) {
        this.allocatedForRtrDesired = allocatedForRtrDesired;
        return this;
    }

    public Integer getAllocatedForMonitoring() {
        return allocatedForMonitoring;
    }

    /**
     * Written directly; this counter is separate from allocatedMonitoredVms, which apply and
     * rollback leave alone.
     */
    public LicenseAllocationInfo setAllocatedForMonitoring(Integer allocatedForMonitoring) {
        this.allocatedForMonitoring = allocatedForMonitoring;
        return this;
    }

    public Integer getAllocatedForMonitoringDesired() {
        return allocatedForMonitoringDesired;
    }

    public LicenseAllocationInfo setAllocatedForMonitoringDesired(Integer allocatedForMonitoringDesired) {
        this.allocatedForMonitoringDesired = allocatedForMonitoringDesired;
        return this;
    }

    /**
     * Committed protected VM count; reads here do not see values staged with the desired setter.
     */
    public Integer getAllocatedProtectedVms() {
        return allocatedProtectedVms;
    }

    public LicenseAllocationInfo setAllocatedProtectedVms(Integer allocatedProtectedVms) {
        this.allocatedProtectedVms = allocatedProtectedVms;
        return this;
    }

    public Integer getAllocatedProtectedVmsDesired() {
        return allocatedProtectedVmsDesired;
    }

    /**
     * Accepts null, but the column is not-null, so a null left here cannot be stored; applyDesired
     * would also copy that null onto the actual field.
     */
    public LicenseAllocationInfo setAllocatedProtectedVmsDesired(Integer allocatedProtectedVmsDesired) {
        this.allocatedProtectedVmsDesired = allocatedProtectedVmsDesired;
        return this;
    }

    public Integer getAllocatedProtectedVmsForRtr() {
        return allocatedProtectedVmsForRtr;
    }

    public LicenseAllocationInfo setAllocatedProtectedVmsForRtr(Integer allocatedProtectedVmsForRtr) {
        this.allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtr;
        return this;
    }

    public Integer getAllocatedProtectedVmsForRtrDesired() {
        return allocatedProtectedVmsForRtrDesired;
    }

    public LicenseAllocationInfo setAllocatedProtectedVmsForRtrDesired(Integer allocatedProtectedVmsForRtrDesired) {
        this.allocatedProtectedVmsForRtrDesired = allocatedProtectedVmsForRtrDesired;
        return this;
    }

    public Integer getAllocatedEc2Instances() {
        return allocatedEc2Instances;
    }

    /**
     * After a direct write here, rollbackDesired copies this value into the desired field, so the
     * direct value survives a rollback but not an apply.
     */
    public LicenseAllocationInfo setAllocatedEc2Instances(Integer allocatedEc2Instances) {
        this.allocatedEc2Instances = allocatedEc2Instances;
        return this;
    }

    public Integer getAllocatedEc2InstancesDesired() {
        return allocatedEc2InstancesDesired;
    }

    public LicenseAllocationInfo setAllocatedEc2InstancesDesired(Integer allocatedEc2InstancesDesired) {
        this.allocatedEc2InstancesDesired = allocatedEc2InstancesDesired;
        return this;
    }

    public Integer getAllocatedPhysicalServers() {
        return allocatedPhysicalServers;
    }

    /**
     * Written straight to the committed field; to stage a change, use
     * setAllocatedPhysicalServersDesired and then applyDesired.
     */
    public LicenseAllocationInfo setAllocatedPhysicalServers(Integer allocatedPhysicalServers) {
        this.allocatedPhysicalServers = allocatedPhysicalServers;
        return this;
    }

    public Integer getAllocatedPhysicalServersDesired() {
        return allocatedPhysicalServersDesired;
    }

    public LicenseAllocationInfo setAllocatedPhysicalServersDesired(Integer allocatedPhysicalServersDesired) {
        this.allocatedPhysicalServersDesired = allocatedPhysicalServersDesired;
        return this;
    }

    public Integer getAllocatedPhysicalWorkstations() {
        return allocatedPhysicalWorkstations;
    }

    /**
     * Like the other direct setters, this leaves the desired twin unchanged, so the two may
     * disagree until the next apply or rollback.
     */
    public LicenseAllocationInfo setAllocatedPhysicalWorkstations(Integer allocatedPhysicalWorkstations) {
        this.allocatedPhysicalWorkstations = allocatedPhysicalWorkstations;
        return this;
    }

    public Integer getAllocatedPhysicalWorkstationsDesired() {
        return allocatedPhysicalWorkstationsDesired;
    }

    public LicenseAllocationInfo setAllocatedPhysicalWorkstationsDesired(Integer allocatedPhysicalWorkstationsDesired) {
        this.allocatedPhysicalWorkstationsDesired = allocatedPhysicalWorkstationsDesired;
        return this;
    }

    public Integer getAllocatedOffice365Users() {
        return allocatedOffice365Users;
    }

    public LicenseAllocationInfo setAllocatedOffice365Users(Integer allocatedOffice365Users) {
        this.allocatedOffice365Users = allocatedOffice365Users;
        return this;
    }

    public Integer getAllocatedOffice365UsersDesired() {
        return allocatedOffice365UsersDesired;
    }

    /**
     * Stages the Office 365 user count; getAllocatedOffice365UsersDesired returns it at once,
     * getAllocatedOffice365Users only after applyDesired.
     */
    public LicenseAllocationInfo setAllocatedOffice365UsersDesired(Integer allocatedOffice365UsersDesired) {
        this.allocatedOffice365UsersDesired = allocatedOffice365UsersDesired;
        return this;
    }

    public Integer getAllocatedOracleDatabases() {
        return allocatedOracleDatabases;
    }

    public LicenseAllocationInfo setAllocatedOracleDatabases(Integer allocatedOracleDatabases) {
        this.allocatedOracleDatabases = allocatedOracleDatabases;
        return this;
    }

    public Integer getAllocatedOracleDatabasesDesired() {
        return allocatedOracleDatabasesDesired;
    }

    /**
     * Stages the Oracle database count; until applyDesired runs, getAllocatedOracleDatabases still
     * returns the old value.
     */
    public LicenseAllocationInfo setAllocatedOracleDatabasesDesired(Integer allocatedOracleDatabasesDesired) {
        this.allocatedOracleDatabasesDesired = allocatedOracleDatabasesDesired;
        return this;
    }

    public Long getAllocatedTotalNasSize() {
        return allocatedTotalNasSize;
    }

    public LicenseAllocationInfo setAllocatedTotalNasSize(Long allocatedTotalNasSize) {
        this.allocatedTotalNasSize = allocatedTotalNasSize;
        return this;
    }

    public Long getAllocatedTotalNasSizeDesired() {
        return allocatedTotalNasSizeDesired;
    }

    /**
     * Stages the NAS size; a rollback restores it from allocatedTotalNasSize.
     */
    public LicenseAllocationInfo setAllocatedTotalNasSizeDesired(Long allocatedTotalNasSizeDesired) {
        this.allocatedTotalNasSizeDesired = allocatedTotalNasSizeDesired;
        return this;
    }

    /**
     * Reads the monitored VM count directly; there is no staged value behind it.
     */
    public Integer getAllocatedMonitoredVms() {
        return allocatedMonitoredVms;
    }

    /**
     * The only setter whose value is never copied by applyDesired or rollbackDesired, so the
     * change is immediate and final.
     */
    public LicenseAllocationInfo setAllocatedMonitoredVms(Integer allocatedMonitoredVms) {
        this.allocatedMonitoredVms = allocatedMonitoredVms;
        return this;
    }
}
