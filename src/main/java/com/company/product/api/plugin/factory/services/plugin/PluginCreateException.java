/*
 * Thrown by PluginFactory.createPlugin when a plugin of the requested type cannot be built.
 */
package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.misc.GenericException;

public class PluginCreateException extends GenericException {
}
