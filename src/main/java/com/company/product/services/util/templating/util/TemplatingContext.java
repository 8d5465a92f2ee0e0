/*
 * Template context backed by a private HashMap, with the locale read from Lang on each call.
 * putVariable returns the context so calls can be chained. getVariables and getVariableNames
 * return the live map and its key set, so changes made through them change the context.
 */
package com.company.product.services.util.templating.util;

import com.company.product.services.i18n.Lang;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.thymeleaf.context.IContext;

/**
 * Simple context for collecting parameters
 */
public class TemplatingContext implements IContext {

    private final Map<String, Object> map = new HashMap<>();

    @Override
    public Locale getLocale() {
        return Lang.getLocale();
    }

    @Override
    public boolean containsVariable(String name) {
        return map.containsKey(name);
    }

    @Override
    public Set<String> getVariableNames() {
        return map.keySet();
    }

    @Override
    public Object getVariable(String name) {
        return map.get(name);
    }

    /**
     * HashMap keeps null values, so containsVariable is true for a name stored with null.
     */
    public TemplatingContext putVariable(String name, Object value) {
        map.put(name, value);
        return this;
    }

    public Map<String, Object> getVariables() {
        return map;
    }

}
