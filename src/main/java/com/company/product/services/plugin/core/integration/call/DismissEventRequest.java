/*
 * Fluent request naming the event holder to dismiss, with an alerter for messages and an optional
 * run-as account. Each setter returns this for chaining, and nothing is checked, so unset fields
 * are null.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.logging.Alerter;

public class DismissEventRequest {

    /**
     * The only field that points at an event. The other two set how the call runs and reports.
     */
    private PluginEventHolder holder;
    private Alerter alerter;
    private AccountInfo accountInfo; // leave to null if no runAs and to enforce runAs provide the info

    public PluginEventHolder getHolder() {
        return holder;
    }

    public DismissEventRequest setHolder(PluginEventHolder holder) {
        this.holder = holder;
        return this;
    }

    public Alerter getAlerter() {
        return alerter;
    }

    public DismissEventRequest setAlerter(Alerter alerter) {
        this.alerter = alerter;
        return this;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public DismissEventRequest setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

}
