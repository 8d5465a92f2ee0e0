/*
 * Item-restore Result holding an array of user records, set once in the constructor and returned
 * as that same array rather than a copy.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;

public class MsAdItemRecoveryResult extends Result{
    MsAdUserInfo[] objects;

    public MsAdItemRecoveryResult(MsAdUserInfo[] objects) {
        this.objects = objects;
    }

    public MsAdUserInfo[] getObjects() {
        return objects;
    }
}
