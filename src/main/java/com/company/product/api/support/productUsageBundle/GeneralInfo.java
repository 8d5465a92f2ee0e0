/*
 * General facts of the installation for the usage bundle: Joda DateTime stamps for the bundle and
 * the registration, local and remote tenant counts, and OS and product strings. Lombok names the
 * accessors of the boolean mspAdded isMspAdded and setMspAdded, and the DateTime fields stay null
 * until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The installation: tenancy, versions, platform and languages.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GeneralInfo {
    private DateTime bundleDate;
    private boolean mspAdded;
    private long noOfLocalTenants;
    private long noOfRemoteTenants;
    private String osLanguage;
    private String osName;
    private String osVersion;
    private String platform;
    private String productLanguage;
    private String productVersion;
    private DateTime registrationDate;
    private String tenantType;
}
