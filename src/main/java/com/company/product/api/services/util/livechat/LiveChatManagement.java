/*
 * Declares one yes-or-no query about live chat for the master tenant.
 */
package com.company.product.api.services.util.livechat;

/**
 * Remote API of LiveChatFacade; the facade implements it.
 */
public interface LiveChatManagement {

    boolean isEnabledForMasterTenant() throws LiveChatManagementException;
}
