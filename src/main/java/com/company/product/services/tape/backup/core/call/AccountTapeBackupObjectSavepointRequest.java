/*
 * A request that bundles three things: a tape cartridge, a backup object that is already stored,
 * and the plugin savepoint to be accounted under it. It is a plain holder on the async-capable
 * request base, and each setter returns this so that calls can be chained.
 */
package com.company.product.services.tape.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class AccountTapeBackupObjectSavepointRequest extends AsyncSupportedRequest {
    private TapeCartridge tapeCartridge;
    private BackupObject bo;
    private AbstractPluginSavepoint sp;

    /**
     * Sets the three fields in order through the chained setters and does no checks, so a null
     * argument leaves that field null.
     */
    public static AccountTapeBackupObjectSavepointRequest createRequest(TapeCartridge tapeCartridge, BackupObject bo, AbstractPluginSavepoint sp) {
        return new AccountTapeBackupObjectSavepointRequest()
                .setTapeCartridge(tapeCartridge)
                .setBo(bo)
                .setSp(sp);
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public AccountTapeBackupObjectSavepointRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public BackupObject getBo() {
        return bo;
    }

    public AccountTapeBackupObjectSavepointRequest setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }

    public AbstractPluginSavepoint getSp() {
        return sp;
    }

    public AccountTapeBackupObjectSavepointRequest setSp(AbstractPluginSavepoint sp) {
        this.sp = sp;
        return this;
    }
}
