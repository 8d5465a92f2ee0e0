/*
 * Gives plugins their loggers: the default logger from the main alerter, the global SLF4J logger
 * factory, a dump logger only in debug mode, and the global flag for whether passwords may be
 * logged.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLogServiceImpl implements LogService {

    private Alerter alerter;
    private Alerter alerterDump;

    public PluginLogServiceImpl(Alerter alerter, Alerter alerterDump) {
        this.alerter = alerter;
        this.alerterDump = alerterDump;
    }

    @Override
    public Logger getDefaultLogger() {
        return alerter.getLogger();
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return LoggerFactory.getILoggerFactory();
    }

    @Override
    public Logger getLoggerDump() {
        // Debug mode is read again on every call, so the result can change at runtime. A null
        // alerterDump also yields null.
        return GlobalSettingsService.isDebugMode() && alerterDump != null ? alerterDump.getLogger() : null; // if null is returned, then the log calls should be avoided
    }

    @Override
    public boolean isLogPasswords() {
        return GlobalSettingsService.isLogPasswords();
    }

}
