/*
 * Copies five attributes of one organization query record into immutable strings, each null when
 * absent.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.service.connection.VcloudConnection;

import lombok.Getter;
import org.w3c.dom.Element;

/**
 * An organization as the query service lists it; the flags keep the text the server sent ("true"/"false").
 */
@Getter
public class OrgRecord {

    private final String name;
    private final String displayName;
    /**
     * Kept as server text, so callers compare with "true" instead of reading a boolean, and a
     * missing attribute gives null.
     */
    private final String isEnabled;
    private final String isReadOnly;
    private final String linkToDetails;

    public OrgRecord(Element record) {
        this.name = VcloudConnection.attribute(record, "name");
        this.displayName = VcloudConnection.attribute(record, "displayName");
        this.isEnabled = VcloudConnection.attribute(record, "isEnabled");
        this.isReadOnly = VcloudConnection.attribute(record, "isReadOnly");
        // The record's own href is the link to the organization's full document.
        this.linkToDetails = VcloudConnection.attribute(record, "href");
    }
}
