/*
 * Thymeleaf message resolver named Main with order 0. It resolves each key and its parameters
 * through Lang, and shows the bare key when no message is found.
 */
package com.company.product.services.util.templating.util;

import com.company.product.services.i18n.Lang;

import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.messageresolver.IMessageResolver;

/**
 * Simple resolver using existing messages
 */
public class TemplateMessageResolver implements IMessageResolver {

    @Override
    public String getName() {
        return "Main";
    }

    @Override
    public Integer getOrder() {
        return 0;
    }

    @Override
    public String resolveMessage(ITemplateContext context, Class<?> origin, String key, Object[] messageParameters) {
        return Lang.get(key, messageParameters);
    }

    /**
     * Thymeleaf uses this when no resolver gives a message, so the rendered page shows the key
     * itself.
     */
    @Override
    public String createAbsentMessageRepresentation(ITemplateContext context, Class<?> origin, String key, Object[] messageParameters) {
        return key;
    }
}
