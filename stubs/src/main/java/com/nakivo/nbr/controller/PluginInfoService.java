/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's diagnostic log, one logger per component.
 */
public class PluginInfoService {

    public enum Component {
        REALTIME_REPLICATION
    }

    private static final PluginInfoService SERVICE = new PluginInfoService();

    public static PluginInfoService getService() {
        return SERVICE;
    }

    public void debug(Component component, String message) {
        logger(component).debug(message);
    }

    public void info(Component component, String message) {
        logger(component).info(message);
    }

    public void warn(Component component, String message) {
        logger(component).warn(message);
    }

    private static Logger logger(Component component) {
        return LoggerFactory.getLogger("plugin." + component.name().toLowerCase());
    }
}
