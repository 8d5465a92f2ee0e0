/*
 * Describes an export bundle through fields set with chained setters, each of which returns this
 * so a whole description fits in one expression. Object fields stay null, and the int and boolean
 * stay 0 and false, until they are set. Nothing here validates values or ties one field to
 * another. toString prints all eleven fields.
 */
package com.company.product.services.util.maintenance.core.model;

import com.company.product.services.util.version.model.ProductVersion;

import java.util.List;

import org.joda.time.DateTime;

public class ExportBundleMetadata {
    /** UUID of generation */
    private String uuid;
    /** Datetime of generation */
    private DateTime created;
    /**
     * Kept as an int, so an unset value reads as 0 rather than null, unlike the Long med below.
     */
    private int formatVersion;
    /** Deployment identifier of the export */
    private String deploymentUuid;
    /** Export mode supported */
    private boolean mtEnabled;
    /** Shows the id of the tenant that was active at the moment of backup creation. */
    private String currentTenant;
    /** Shows the tenants that might be present in backup */
    private List<String> tenantsPresent;
    /** Product version */
    private ProductVersion productVersion;
    /** Time of backup creation in msec*/
    private Long med;
    /** UUID of the license */
    private String licenseUuid;
    /** Type of database in the application */
    private String databaseType;

    public String getUuid() {
        return uuid;
    }

    /**
     * Chaining works as new ExportBundleMetadata().setUuid(u).setMtEnabled(true), because each
     * setter returns the same instance.
     */
    public ExportBundleMetadata setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public DateTime getCreated() {
        return created;
    }

    public ExportBundleMetadata setCreated(DateTime created) {
        this.created = created;
        return this;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public ExportBundleMetadata setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
        return this;
    }

    public String getDeploymentUuid() {
        return deploymentUuid;
    }

    public ExportBundleMetadata setDeploymentUuid(String deploymentUuid) {
        this.deploymentUuid = deploymentUuid;
        return this;
    }

    /**
     * Reads false until setMtEnabled is called, since the field is a primitive.
     */
    public boolean getMtEnabled() {
        return mtEnabled;
    }

    public ExportBundleMetadata setMtEnabled(boolean mtEnabled) {
        this.mtEnabled = mtEnabled;
        return this;
    }

    public ProductVersion getProductVersion() {
        return productVersion;
    }

    public ExportBundleMetadata setProductVersion(ProductVersion productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    public String getCurrentTenant() {
        return currentTenant;
    }

    public ExportBundleMetadata setCurrentTenant(String currentTenant) {
        this.currentTenant = currentTenant;
        return this;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this metadata;
     * AbstractTenantFolderMigration.importFrom loops over this list directly.
     */
    public List<String> getTenantsPresent() {
        return tenantsPresent;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list change
     * this metadata.
     */
    public ExportBundleMetadata setTenantsPresent(List<String> tenantsPresent) {
        this.tenantsPresent = tenantsPresent;
        return this;
    }

    /**
     * Can be null, because the field is a Long and is only filled when setMed is called.
     */
    public Long getMed() {
        return med;
    }

    public ExportBundleMetadata setMed(Long med) {
        this.med = med;
        return this;
    }

    public String getLicenseUuid() {
        return licenseUuid;
    }

    public ExportBundleMetadata setLicenseUuid(String licenseUuid) {
        this.licenseUuid = licenseUuid;
        return this;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public ExportBundleMetadata setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
        return this;
    }

    @Override
    public String toString() {
        // Most string fields are wrapped in single quotes, but licenseUuid and databaseType are
        // printed bare, so a null shows as 'null' in some places and as null in others.
        return "ExportBundleMetadata{"
                + "uuid='" + uuid + '\''
                + ", created=" + created
                + ", formatVersion=" + formatVersion
                + ", deploymentUuid='" + deploymentUuid + '\''
                + ", mtEnabled=" + mtEnabled
                + ", currentTenant='" + currentTenant + '\''
                + ", tenantsPresent=" + tenantsPresent
                + ", productVersion=" + productVersion
                + ", med=" + med
                + ", licenseUuid=" + licenseUuid
                + ", databaseType=" + databaseType
                + '}';
    }
}
