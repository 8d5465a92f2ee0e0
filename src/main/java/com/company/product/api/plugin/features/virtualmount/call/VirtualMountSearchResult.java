/*
 * One page of search matches, as files, with the hasMore flag inherited from SearchResult.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountSearchResult extends SearchResult {
    private VirtualMountFile[] files;

    /**
     * hasMore goes to SearchResult and the files are stored as given.
     */
    public VirtualMountSearchResult(boolean hasMore, VirtualMountFile[] files) {
        super(hasMore);
        this.files = files;
    }
}
