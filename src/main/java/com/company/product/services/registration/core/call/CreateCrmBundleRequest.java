package com.company.product.services.registration.core.call;

import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.services.authentication.user.model.User;

/**
 * What a registration bundle is built for: the registering user and how and when it is sent.
 */
public class CreateCrmBundleRequest {
    private User user;
    private CrmBundleConstants.TRANSFER_TYPE transferType;
    private CrmBundleConstants.ORDER_TYPE orderType;

    public User getUser() {
        return user;
    }

    public CreateCrmBundleRequest setUser(User user) {
        this.user = user;
        return this;
    }

    public CrmBundleConstants.TRANSFER_TYPE getTransferType() {
        return transferType;
    }

    public CreateCrmBundleRequest setTransferType(CrmBundleConstants.TRANSFER_TYPE transferType) {
        this.transferType = transferType;
        return this;
    }

    public CrmBundleConstants.ORDER_TYPE getOrderType() {
        return orderType;
    }

    public CreateCrmBundleRequest setOrderType(CrmBundleConstants.ORDER_TYPE orderType) {
        this.orderType = orderType;
        return this;
    }
}
