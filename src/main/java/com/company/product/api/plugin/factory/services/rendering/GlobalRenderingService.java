/*
 * A static bridge to one shared RenderingService.
 */
package com.company.product.api.plugin.factory.services.rendering;

/**
 * Process-wide access to the rendering service the host installs once at start, for code that
 * has no plugin instance at hand.
 */
public final class GlobalRenderingService {

    /**
     * Volatile, so a service set on one thread is seen by readers on other threads without
     * locking.
     */
    private static volatile RenderingService renderingService;

    private GlobalRenderingService() {
    }

    public static void setRenderingService(RenderingService service) {
        renderingService = service;
    }

    /**
     * Before a service is installed nothing of the value is shown.
     */
    public static String obfuscatePassword(String value) {
        // Reads the field once into a local, so the null check and the call use the same instance
        // even if setRenderingService runs in between.
        RenderingService service = renderingService;
        return service == null ? "" : service.obfuscatePassword(value);
    }
}
