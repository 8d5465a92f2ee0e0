/*
 * Copies the attributes of one datastore query record into immutable strings without parsing or
 * converting them, so sizes stay text.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.service.connection.VcloudConnection;

import lombok.Getter;
import org.w3c.dom.Element;

/**
 * A datastore as the query service lists it: its managed object id on its vCenter and its sizes in MB, as text.
 */
@Getter
public class DatastoreRecord {

    private final String name;
    private final String moref;
    private final String datastoreType;
    private final String storageMB;
    private final String storageUsedMB;
    private final String vcName;
    private final String vcHref;

    public DatastoreRecord(Element record) {
        // attribute returns null for an absent attribute, so each field is null rather than blank
        // when the server leaves it out.
        this.name = VcloudConnection.attribute(record, "name");
        this.moref = VcloudConnection.attribute(record, "moref");
        this.datastoreType = VcloudConnection.attribute(record, "datastoreType");
        this.storageMB = VcloudConnection.attribute(record, "storageMB");
        this.storageUsedMB = VcloudConnection.attribute(record, "storageUsedMB");
        this.vcName = VcloudConnection.attribute(record, "vcName");
        // The link to the vCenter arrives in the attribute named vc, not vcHref.
        this.vcHref = VcloudConnection.attribute(record, "vc");
    }
}
