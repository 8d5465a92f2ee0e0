/*
 * The result of a file level listing. It holds the returned files together with a total that is
 * kept separately from files.length.
 */
package com.company.product.api.plugin.features.flr.call;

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
public class FlrListResult extends Result {
    private FlrFile[] files;
    private int total;

    public FlrListResult(FlrFile[] files, int total) {
        this.files = files;
        this.total = total;
    }
}
