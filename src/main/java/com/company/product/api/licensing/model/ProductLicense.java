/*
 * Mutable license value that LicensingApiServiceImpl fills from properties text and writes back;
 * each setter returns this, so a license is built in one chained expression. Properties hold raw
 * string values that LicensingUtils interprets. The type stays the raw name, so an unknown type
 * survives a round trip unchanged. toString leaves out the signed content.
 */
package com.company.product.api.licensing.model;

import com.company.product.api.licensing.LicensingConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A license as read from its signed content: the owner, type and the properties that set what the
 * product may do. {@link #getSignedContent()} keeps the signed bytes it was read from, so a stored
 * license can be checked again; a tenant license derived from the master keeps the master's.
 */
public class ProductLicense {

    private String uuid;
    private String ownerName;
    private String rawType;
    private String purpose;
    private String vendor;
    private String productVersion;
    /**
     * Starts empty rather than null, though setProperties may replace it with null, which toMap in
     * the service checks for.
     */
    private Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Holds the array it was given, and getSignedContent hands out that same array, so changing it
     * changes the license.
     */
    private byte[] signedContent;

    public String getUuid() {
        return uuid;
    }

    public ProductLicense setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public ProductLicense setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public String getRawType() {
        return rawType;
    }

    public ProductLicense setRawType(String rawType) {
        this.rawType = rawType;
        return this;
    }

    public String getPurpose() {
        return purpose;
    }

    public ProductLicense setPurpose(String purpose) {
        this.purpose = purpose;
        return this;
    }

    public String getVendor() {
        return vendor;
    }

    public ProductLicense setVendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public ProductLicense setProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    /**
     * Property values keyed by {@link LicensingConstants.PROPERTY} names.
     */
    public Map<String, String> getProperties() {
        // The live map is returned, so changes made through it change the license.
        return properties;
    }

    public ProductLicense setProperties(Map<String, String> properties) {
        // The map is kept as given; fromProperties passes a LinkedHashMap already in alphabetical
        // order.
        this.properties = properties;
        return this;
    }

    public byte[] getSignedContent() {
        return signedContent;
    }

    public ProductLicense setSignedContent(byte[] signedContent) {
        this.signedContent = signedContent;
        return this;
    }

    public boolean isTrial() {
        // Case-insensitive but not trimmed, unlike LicensingUtils.resolveType: "Trial" counts
        // here, while " trial " does not here yet resolves to TRIAL there.
        return LicensingConstants.TYPE.TRIAL.name().equalsIgnoreCase(rawType);
    }

    @Override
    public String toString() {
        return "ProductLicense{" +
                "uuid='" + uuid + '\'' +
                ", ownerName='" + ownerName + '\'' +
                ", type='" + rawType + '\'' +
                ", purpose='" + purpose + '\'' +
                ", vendor='" + vendor + '\'' +
                ", productVersion='" + productVersion + '\'' +
                ", properties=" + properties +
                '}';
    }
}
