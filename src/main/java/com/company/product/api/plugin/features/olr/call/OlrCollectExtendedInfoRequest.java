/*
 * A single-field request for collectExtendedInfo. As a Request, it also carries the stop flag.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for all the properties of the item at the path.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class OlrCollectExtendedInfoRequest extends Request {
    private String path;

    public OlrCollectExtendedInfoRequest(String path) {
        this.path = path;
    }
}
