/*
 * Hands Spring's web context loader a root application context that was set earlier from outside
 * through a static field.
 */
package com.company.product.utils.spring;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;

/**
 * Spring's context loader for the "default" web application: the web application context gets
 * the root context started by Bootstrap as its parent, so the web beans see the services.
 */
public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {

    /**
     * Static because Tomcat creates the listener instance itself. Volatile so the web
     * application's startup thread sees a value set on another thread. It must be set before the
     * web application starts.
     */
    private static volatile ApplicationContext parentContextRef;

    public static void setParentContextRef(ApplicationContext parentContext) {
        parentContextRef = parentContext;
    }

    @Override
    protected ApplicationContext loadParentContext(ServletContext servletContext) {
        // A null here leaves the web context without a parent.
        return parentContextRef;
    }
}
