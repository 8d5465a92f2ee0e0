/*
 * Wraps one string as a Hint. The private constructor makes of() the way to build one, and the
 * value is stored unchanged, null included.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

/**
 * A text detail, for example the name of the object a notification is about.
 */
public class StringHint implements Hint {

    private final String value;

    private StringHint(String value) {
        this.value = value;
    }

    public static StringHint of(String value) {
        return new StringHint(value);
    }

    public String getValue() {
        return value;
    }
}
