/*
 * What opening a file level session returns: the disks found and the application database files
 * found by the scan. Both arrays are stored as passed, without copying.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class FlrOpenResult extends Result {
    private FlrDisk[] disks;
    private FlrFile[] databases;

    public FlrOpenResult(FlrDisk[] disks, FlrFile[] databases) {
        this.disks = disks;
        this.databases = databases;
    }
}
