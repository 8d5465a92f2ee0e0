/*
 * Item with a TYPE for site, list or list item, and a map of fields that applies to list items.
 */
package com.company.product.api.plugin.features.olr.sharepoint;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An item of a SharePoint site; fields holds a list item's columns by name.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class SharePointItem extends ApplicationItem {
    private TYPE type;
    /**
     * Values are typed as Object, so each column keeps whatever type it was stored with, and the
     * map is null until the chained setter fills it.
     */
    private Map<String, Object> fields;

    public enum TYPE {
        SITE,
        LIST,
        LIST_ITEM
    }
}
