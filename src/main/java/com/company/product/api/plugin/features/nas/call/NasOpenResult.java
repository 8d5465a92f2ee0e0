/*
 * Result of opening a NAS session, wrapping the folders that open returns. The array is stored as
 * given and printed by toString.
 */
package com.company.product.api.plugin.features.nas.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class NasOpenResult extends Result {
    private FlrFolder[] folders;

    public NasOpenResult(FlrFolder[] folders) {
        this.folders = folders;
    }
}
