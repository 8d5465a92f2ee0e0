/*
 * A request that pairs a plugin backup object with the tape cartridge it belongs to. Both values
 * are held as given and are not checked. It extends the async-capable request base, so it can be
 * handed to whatever runs such requests.
 */
package com.company.product.services.tape.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class AccountTapeBackupObjectRequest extends AsyncSupportedRequest {
    private AbstractPluginBackupObject backup;
    private TapeCartridge tapeCartridge;

    /**
     * Builds the request through the chained setters; either argument may be null, because nothing
     * here checks it.
     */
    public static AccountTapeBackupObjectRequest createRequest(AbstractPluginBackupObject backup, TapeCartridge tapeCartridge){
        return new AccountTapeBackupObjectRequest()
                .setBackup(backup)
                .setTapeCartridge(tapeCartridge);
    }

    public AbstractPluginBackupObject getBackup() {
        return backup;
    }

    public AccountTapeBackupObjectRequest setBackup(AbstractPluginBackupObject backup) {
        this.backup = backup;
        return this;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public AccountTapeBackupObjectRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }
}
