/*
 * Adds a Spring profile through the system property that newly created Spring environments read,
 * and lists a context's beans of a type.
 */
package com.company.product.utils;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.AbstractEnvironment;

public class SpringUtils {

    public static final String PROFILE_PRODUCTION = "production";
    public static final String PROFILE_EMULATOR = "emulator";

    /**
     * Activates the "production" or the "emulator" profile for the Spring contexts created after
     * this call, beside the profiles already active.
     */
    public static void addProfile(boolean productionMode) {
        String profile = productionMode ? PROFILE_PRODUCTION : PROFILE_EMULATOR;
        String active = System.getProperty(AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME);
        // Appends with a comma so that profiles set earlier stay active. A repeated call appends
        // the profile again.
        System.setProperty(AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME, StringUtils.isEmpty(active) ? profile : active + "," + profile);
    }

    public static <T> Collection<T> getBeansOfType(ApplicationContext applicationContext, Class<T> type) {
        // Only the bean instances are returned; the bean names that keyed the map are dropped.
        return applicationContext.getBeansOfType(type).values();
    }
}
