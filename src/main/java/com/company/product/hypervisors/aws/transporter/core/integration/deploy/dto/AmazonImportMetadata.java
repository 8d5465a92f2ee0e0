/*
 * Plain value holder for the metadata that goes with an EBS snapshot used in an import: name,
 * uuid, description, a numeric version and a creation time. Setters return this so the object can
 * be filled in one chain. No field is validated or derived from another.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy.dto;

import org.joda.time.DateTime;

/**
 * A metadata of the EBS snapshot that is used for the import operation.
 */
public class AmazonImportMetadata {
    private String name;
    private String uuid;
    private String description;
    /**
     * Primitive int, so an unset version reads as 0 rather than null, unlike the other fields.
     */
    private int version;
    /**
     * Joda DateTime; it stays null until setCreated is called.
     */
    private DateTime created;               // date/time when the deployment was saved to the appliance
    
    
    public String getName() {
        return name;
    }
    
    public AmazonImportMetadata setName(String name) {
        this.name = name;
        return this;
    }
    
    public String getUuid() {
        return uuid;
    }
    
    public AmazonImportMetadata setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
    
    public String getDescription() {
        return description;
    }
    
    public AmazonImportMetadata setDescription(String description) {
        this.description = description;
        return this;
    }
    
    public int getVersion() {
        return version;
    }
    
    public AmazonImportMetadata setVersion(int version) {
        this.version = version;
        return this;
    }
    
    public DateTime getCreated() {
        return created;
    }
    
    public AmazonImportMetadata setCreated(DateTime created) {
        this.created = created;
        return this;
    }
}
