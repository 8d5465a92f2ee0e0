/*
 * Pairs a tape cartridge with a plugin backup object so both can travel as one argument. The two
 * references are set once in the constructor and are only read through getters afterwards.
 */
package com.company.product.services.tape.cartridge.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class DiscoverBackupObjectRequest {

    private TapeCartridge tapeCartridge;
    private AbstractPluginBackupObject pbo;

    public DiscoverBackupObjectRequest(TapeCartridge tapeCartridge, AbstractPluginBackupObject pbo) {
        this.tapeCartridge = tapeCartridge;
        this.pbo = pbo;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public AbstractPluginBackupObject getPbo() {
        return pbo;
    }
}
