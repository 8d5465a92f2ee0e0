package com.company.product.api.plugin.factory.services.rendering;

import java.util.Map;

/**
 * Hides secrets in text that a plugin logs.
 */
public interface RenderingService {

    String obfuscate(String string);

    String obfuscatePassword(String string);

    String obfuscatePassword(char[] string);

    String obfuscatePassword(byte[] string);

    String obfuscateKeys(Map map);
}
