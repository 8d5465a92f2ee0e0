/*
 * One page of a listing: the file system objects returned and a total count.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountListResult extends Result {
    private VirtualMountFsObject[] files;
    /**
     * Kept apart from files, so it need not equal files.length, for example when only part of a
     * listing is returned.
     */
    private int total;

    public VirtualMountListResult(VirtualMountFsObject[] files, int total) {
        this.files = files;
        this.total = total;
    }
}
