/*
 * Returns the scanned cartridge together with the backup objects found on it; the list is not
 * initialized here, so it is null unless set.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ScanCartridgeResponse {
    private PluginTapeCartridge cartridge;
    private List<AbstractPluginBackupObject> backupObjects;
}
