/*
 * Holds one host query record and, once VcloudService fetches the host's own document, the details
 * parsed from it. Record fields come from attributes, and details come from child element text.
 * Chained setters let the service attach details after construction.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.service.connection.VcloudConnection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.w3c.dom.Element;

/**
 * An ESXi host as the query service lists it, with the details its own document gives.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HostRecord {

    private String name;
    private String href;
    private String vcName;
    private String vcHref;
    /**
     * Null until setHostDetails runs. getHosts and getHostByUuid fill it from the document at
     * href.
     */
    private HostDetails hostDetails;

    public HostRecord(Element record) {
        this.name = VcloudConnection.attribute(record, "name");
        this.href = VcloudConnection.attribute(record, "href");
        this.vcName = VcloudConnection.attribute(record, "vcName");
        this.vcHref = VcloudConnection.attribute(record, "vc");
    }

    /**
     * Processors and memory of the host (memory in MB), its vCloud id and its managed object id, as text.
     */
    @Getter
    public static class HostDetails {

        private final String id;
        private final String numOfCpusPackages;
        private final String numOfCpusLogical;
        private final String memTotal;
        private final String vmMoRef;

        public HostDetails(Element host) {
            // The id is an attribute of the host element, while the other details are text of
            // descendant elements.
            this.id = VcloudConnection.attribute(host, "id");
            // text searches all descendants and takes the first match, trimmed, or null when there
            // is none.
            this.numOfCpusPackages = VcloudConnection.text(host, "NumOfCpusPackages");
            this.numOfCpusLogical = VcloudConnection.text(host, "NumOfCpusLogical");
            this.memTotal = VcloudConnection.text(host, "MemTotal");
            this.vmMoRef = VcloudConnection.text(host, "MoRef");
        }
    }
}
