/*
 * Directory item whose constructor fills the inherited uuid and name through setters, and its own
 * type, typeText and description fields directly.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An Active Directory object; typeText is the object class as the directory names it.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class MsAdItem extends ApplicationItem {
    private TYPE type;
    private String typeText;
    private String description;

    /**
     * Name comes fourth, after typeText and before description; all three are Strings, so swapping
     * any two of them still compiles and silently stores the values in the wrong fields.
     */
    public MsAdItem(String uuid, TYPE type, String typeText, String name, String description) {
        setUuid(uuid);
        this.type = type;
        this.typeText = typeText;
        setName(name);
        this.description = description;
    }

    public enum TYPE {
        DOMAIN,
        OU,
        USER,
        GROUP,
        COMPUTER,
        PRINTER,
        CONTACT,
        SHARED_FOLDER,
        SITE_CONTAINER,
        SITE,
        SITE_LINK,
        SUBNET_CONTAINER,
        EX_CONTAINER
    }
}
