package com.company.product.api.plugin.features.tape;

/**
 * The service of one tape device, a library or a standalone drive.
 */
public interface TapeDevicePluginService {
}
