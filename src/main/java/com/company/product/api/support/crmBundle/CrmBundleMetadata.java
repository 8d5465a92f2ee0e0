/*
 * Root object of a registration bundle, built with chained Lombok setters that each return this;
 * the nested LocalHostInfo, UserInfo and ProductDeploymentInfo carry the details, and any field
 * left unset stays null.
 */
package com.company.product.api.support.crmBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Content of a registration (CRM) bundle: this installation, its user, license and inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CrmBundleMetadata {
    private String uuid;
    private Integer version;
    private String description;
    private CrmBundleConstants.ORDER_TYPE orderType;
    private CrmBundleConstants.TRANSFER_TYPE transferType;
    private LocalHostInfo localHostInfo;
    private UserInfo userInfo;
    private ProductDeploymentInfo productDeploymentInfo;
}
