/*
 * Asks whether a value is unique as a login or as an email, chosen by TYPE; userId is a boxed Long
 * so it can stay null, and the setters return this for chaining.
 */
package com.company.product.services.authentication.core.call;

public class CheckUniquenessRequest {

    /**
     * Decides whether value is read as a login or as an email.
     */
    public enum TYPE {LOGIN, EMAIL}

    private Long userId;
    private TYPE type;
    private String value;

    public Long getUserId() {
        return userId;
    }

    public CheckUniquenessRequest setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public CheckUniquenessRequest setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public CheckUniquenessRequest setValue(String value) {
        this.value = value;
        return this;
    }
}
