/*
 * Copies one vApp query record's attributes into immutable strings, each null when absent.
 * VcloudService uses href both to match uuids and to fetch the vApp document.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.service.connection.VcloudConnection;

import lombok.Getter;
import org.w3c.dom.Element;

/**
 * A vApp as the query service lists it, with the links to its virtual datacenter and organization.
 */
@Getter
public class VAppRecord {

    private final String name;
    private final String href;
    private final String status;
    private final String vdcHref;
    private final String vdcName;
    private final String orgHref;

    public VAppRecord(Element record) {
        this.name = VcloudConnection.attribute(record, "name");
        this.href = VcloudConnection.attribute(record, "href");
        this.status = VcloudConnection.attribute(record, "status");
        // The containing datacenter's link comes from attribute vdc, and the organization's from
        // attribute org.
        this.vdcHref = VcloudConnection.attribute(record, "vdc");
        this.vdcName = VcloudConnection.attribute(record, "vdcName");
        this.orgHref = VcloudConnection.attribute(record, "org");
    }
}
