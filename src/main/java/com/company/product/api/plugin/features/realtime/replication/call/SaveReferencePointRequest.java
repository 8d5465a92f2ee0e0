/*
 * Carries a host's connection details, the vmMorId and the journal extent to mark. It has only the
 * default constructor, so callers fill it field by field through the chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Marks a journal extent with the snapshot taken on the replica, its reference point.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class SaveReferencePointRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    /**
     * Kept out of toString, so printing the request never shows the password.
     */
    @ToString.Exclude
    private String password;
    private String thumbprint;
    private String vmMorId;
    private JournalExtent journalExtent;
}
