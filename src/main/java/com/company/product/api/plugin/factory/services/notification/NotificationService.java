/*
 * Defines the notification identifiers and severity levels that a plugin passes to
 * PluginEventListener.create; each identifier carries a fixed severity.
 */
package com.company.product.api.plugin.factory.services.notification;

/**
 * Notifications a plugin raises through a {@link PluginEventListener}.
 */
public interface NotificationService {

    enum SEVERITY {
        INFO, WARNING, ERROR
    }

    /**
     * The notification identifiers known to the host; {@code empty} carries no notification.
     */
    enum ID {
        empty(SEVERITY.INFO),
        error17(SEVERITY.ERROR),
        error18(SEVERITY.ERROR),
        error20(SEVERITY.WARNING),
        error34(SEVERITY.WARNING),
        error164(SEVERITY.ERROR),
        error177(SEVERITY.ERROR),
        error188(SEVERITY.ERROR),
        error291(SEVERITY.WARNING),
        error324(SEVERITY.ERROR),
        error325(SEVERITY.ERROR);

        /**
         * Fixed for each constant when it is declared. For example, error291 is built with
         * WARNING, so error291.getSeverity() always returns WARNING.
         */
        private final SEVERITY severity;

        ID(SEVERITY severity) {
            this.severity = severity;
        }

        public SEVERITY getSeverity() {
            return severity;
        }
    }
}
