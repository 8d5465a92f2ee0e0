/*
 * Item type whose TYPE tells a file from a folder; the field is null until set, because only the
 * default constructor exists.
 */
package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class DriveItem extends ApplicationItem {
    private TYPE type;

    public enum TYPE {
        FILE,
        FOLDER
    }
}
