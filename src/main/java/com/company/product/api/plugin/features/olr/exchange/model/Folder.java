/*
 * Folder item whose constructor sets the uuid and name through the inherited setters, since uuid
 * is private in ApplicationItem, and then records the folder TYPE.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class Folder extends ExchangeItem {
    private TYPE type;

    public Folder(String uuid, String name, TYPE type) {
        setUuid(uuid);
        setName(name);
        this.type = type;
    }

    public enum TYPE {
        MAILBOX,
        USER_MAILBOX,
        OTHER_MAILBOX
    }
}
