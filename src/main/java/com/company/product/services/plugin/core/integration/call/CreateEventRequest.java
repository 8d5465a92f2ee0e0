/*
 * Mutable request that carries what is needed to create a plugin notification event: the
 * notification ID, hints, an optional exception, an optional run-as account, a listener, an
 * alerter and the event parameters. Every setter returns this, so a caller can build a request in
 * one chained expression. Nothing is checked here, so any field left unset reads back as null.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;

public class CreateEventRequest {

    /**
     * The notification to create. toString prints this field first.
     */
    private NotificationService.ID id;
    private Hint[] hints;
    private Exception exception;
    private AccountInfo accountInfo; // leave to null if no runAs and to enforce runAs provide the info
    private PluginEventListener pluginEventListener;
    private Alerter alerter;
    private EventParameters eventParameters;

    public Alerter getAlerter() {
        return alerter;
    }

    public CreateEventRequest setAlerter(Alerter alerter) {
        this.alerter = alerter;
        return this;
    }

    public PluginEventListener getPluginEventListener() {
        return pluginEventListener;
    }

    public CreateEventRequest setPluginEventListener(PluginEventListener pluginEventListener) {
        this.pluginEventListener = pluginEventListener;
        return this;
    }

    public NotificationService.ID getId() {
        return id;
    }

    public CreateEventRequest setId(NotificationService.ID notificationID) {
        this.id = notificationID;
        return this;
    }

    public Hint[] getHints() {
        return hints;
    }

    /**
     * The array reference is stored as given, so later changes the caller makes to it show through
     * getHints and toString.
     */
    public CreateEventRequest setHints(Hint[] hints) {
        this.hints = hints;
        return this;
    }

    public Exception getException() {
        return exception;
    }

    public CreateEventRequest setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public CreateEventRequest setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

    public EventParameters getEventParameters() {
        return eventParameters;
    }

    public CreateEventRequest setEventParameters(EventParameters eventParameters) {
        this.eventParameters = eventParameters;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the exception, the listener and the alerter. Hints go through
        // Arrays.toString, which prints "null" for a null array instead of throwing.
        return "CreateEventRequest{" +
                "id=" + id +
                ", eventParameters=" + eventParameters +
                ", accountInfo=" + accountInfo +
                ", hints=" + Arrays.toString(hints) +
                '}';
    }

}
