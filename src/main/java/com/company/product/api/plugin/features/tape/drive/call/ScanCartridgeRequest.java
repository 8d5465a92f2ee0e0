/*
 * Names the cartridge to scan by its uuid. The progress listener and stop check are optional,
 * start null, are set afterwards through the chainable setters, and are kept out of toString.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ScanCartridgeRequest {
    private String cartridgeUuid;
    @ToString.Exclude
    private ProgressListener progressListener;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;

    public ScanCartridgeRequest(String cartridgeUuid) {
        this.cartridgeUuid = cartridgeUuid;
    }
}
