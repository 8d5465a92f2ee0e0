/*
 * Pairs the top-level site id with a per-site flag map. Both are set through the constructor and
 * can be replaced by the chained setters.
 */
package com.company.product.api.plugin.plugins.office365.job.backup;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The SharePoint sites of a backup: the top-level site and, per site, whether it is backed up as a normal site.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SharePointSitesDescriptor {

    private String topLevelSiteId;
    private Map<String, Boolean> siteMappings;

    public SharePointSitesDescriptor(String topLevelSiteId, Map<String, Boolean> siteMappings) {
        this.topLevelSiteId = topLevelSiteId;
        // Stores the caller's map itself rather than a copy, so changes made through either
        // reference are shared.
        this.siteMappings = siteMappings;
    }
}
