/*
 * Names the standalone drive and its transporter host, plus the block size and cartridge
 * compression to use; the block size is a nullable Integer, so it can be left unset.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class GetTapeDriveServiceRequest {
    private PluginTapeDriveIdentifier drive;
    private TransporterHostInfo hostInfo;
    private Integer blockSize;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
}
