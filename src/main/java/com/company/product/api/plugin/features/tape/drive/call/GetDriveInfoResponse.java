/*
 * Wraps the cartridge a drive reports for getDriveInfo, with the same shape as the attach
 * response.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class GetDriveInfoResponse {
    private PluginTapeCartridge cartridge;
}
