/*
 * One record type shared by three query types. Each construction copies whichever of the seven
 * attributes the record carries and leaves the rest null.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.service.connection.VcloudConnection;

import lombok.Getter;
import org.w3c.dom.Element;

/**
 * A virtual datacenter, one of its storage profiles or one of its networks, as the query service lists them: the name,
 * the link to the item and the links to where it belongs. Sizes of storage profiles are in MB, as text.
 */
@Getter
public class VdcRecord {

    private final String name;
    private final String href;
    private final String orgHref;
    private final String vdcHref;
    private final String vcHref;
    private final String storageLimitMB;
    private final String storageUsedMB;

    /**
     * No attribute is required, so the same constructor serves every query type that
     * VcloudService.records passes in, and an attribute that type does not send stays null.
     */
    public VdcRecord(Element record) {
        this.name = VcloudConnection.attribute(record, "name");
        this.href = VcloudConnection.attribute(record, "href");
        this.orgHref = VcloudConnection.attribute(record, "org");
        this.vdcHref = VcloudConnection.attribute(record, "vdc");
        this.vcHref = VcloudConnection.attribute(record, "vc");
        this.storageLimitMB = VcloudConnection.attribute(record, "storageLimitMB");
        this.storageUsedMB = VcloudConnection.attribute(record, "storageUsedMB");
    }
}
