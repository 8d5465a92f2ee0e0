/*
 * Base for tape cartridge events that supplies the two values required by ParameterAware. The left
 * parameter is the cartridge id, and the right parameter is one static tape-cartridge type uuid
 * shared by every instance.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class AbstractTapeCartridgeEvent extends AbstractEvent implements ParameterAware {
    protected Long lParam;
    private static Long rParam = ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid();

    public AbstractTapeCartridgeEvent(TapeCartridge tapeCartridge) {
        // The id is read at construction, so a null cartridge throws here, and later changes to
        // the cartridge do not reach the event.
        this.lParam = tapeCartridge.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
