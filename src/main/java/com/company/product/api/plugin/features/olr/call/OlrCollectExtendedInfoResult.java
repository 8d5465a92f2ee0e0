/*
 * Wraps the extended info that collectExtendedInfo returns for one item. The constructor stores
 * it, and the chained setter can replace it.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class OlrCollectExtendedInfoResult extends Result {
    private ApplicationItemExtendedInfo info;

    public OlrCollectExtendedInfoResult(ApplicationItemExtendedInfo info) {
        this.info = info;
    }
}
