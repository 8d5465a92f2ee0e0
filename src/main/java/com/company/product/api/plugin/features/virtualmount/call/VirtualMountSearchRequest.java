/*
 * Search request of a virtual mount session: a path, a result limit and a progress listener,
 * passed on to SearchRequest, plus a token.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountSearchRequest extends SearchRequest {
    private String token;

    /**
     * The path, limit and listener go to the superclass; only the token is stored here.
     */
    public VirtualMountSearchRequest(String path, int limit, ItemProgressListener progressListener, String token) {
        super(path, limit, progressListener);
        this.token = token;
    }
}
