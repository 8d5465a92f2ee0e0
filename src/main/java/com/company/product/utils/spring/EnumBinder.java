/*
 * A Spring property editor that turns request text into a constant of the given enum type.
 */
package com.company.product.utils.spring;

import java.beans.PropertyEditorSupport;

import org.springframework.util.StringUtils;

/**
 * Binds a request parameter to the enum constant of the same name. With allowEmpty an empty
 * value binds null; otherwise, as for an unknown name, IllegalArgumentException is thrown.
 */
public class EnumBinder<T extends Enum<T>> extends PropertyEditorSupport {
    private final Class<T> enumType;
    private final boolean allowEmpty;

    public EnumBinder(Class<T> enumType, boolean allowEmpty) {
        this.enumType = enumType;
        this.allowEmpty = allowEmpty;
    }

    @Override
    public void setAsText(String text) {
        // hasText is false for null, empty and whitespace-only text, so "  " also binds null.
        if (allowEmpty && !StringUtils.hasText(text)) {
            setValue(null);
        } else {
            // Matching is exact and case-sensitive after trimming: " RED " binds RED, and "red"
            // throws. Null text without allowEmpty fails at trim.
            setValue(Enum.valueOf(enumType, text.trim()));
        }
    }
}
