/*
 * Plugin-facing rendering service that passes each call, with its argument unchanged, to the
 * static RenderingUtils method of the same name. The three password overloads let callers pass a
 * String, a char array or a byte array without converting first.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.rendering.RenderingService;
import com.company.product.services.i18n.RenderingUtils;

import java.util.Map;

public class RenderingServiceImpl implements RenderingService {

    @Override
    public String obfuscate(String string) {
        return RenderingUtils.obfuscate(string);
    }

    @Override
    public String obfuscatePassword(String string) {
        return RenderingUtils.obfuscatePassword(string);
    }
    @Override
    public String obfuscatePassword(char[] string) {
        return RenderingUtils.obfuscatePassword(string);
    }
    @Override
    public String obfuscatePassword(byte[] string) {
        return RenderingUtils.obfuscatePassword(string);
    }
    @Override
    public String obfuscateKeys(Map map) {
        return RenderingUtils.obfuscateKeys(map);
    }

}
