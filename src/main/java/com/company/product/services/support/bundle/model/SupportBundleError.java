/*
 * Embeds one failure record in a support bundle's error collection: which kind of part failed and
 * optional text of up to 4096 characters. It has no id of its own; its rows in SupportBundleErrors
 * are keyed by the owning bundle.
 */
package com.company.product.services.support.bundle.model;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A part of a support bundle that could not be collected or sent.
 */
@Embeddable
public class SupportBundleError {

    /**
     * Stored by ordinal, so new constants belong at the end.
     */
    public enum TYPE {
        LOG, DATABASE, SUBSYSTEM, REPOSITORY_METADATA, SYSTEM_INFO, ATTACHMENT, SEND
    }

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Text", nullable = true, columnDefinition = "VARCHAR(4096)")
    private String text;

    public TYPE getType() {
        return type;
    }

    public SupportBundleError setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getText() {
        return text;
    }

    public SupportBundleError setText(String text) {
        this.text = text;
        return this;
    }
}
