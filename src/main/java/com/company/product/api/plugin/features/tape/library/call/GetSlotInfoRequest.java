/*
 * Wraps one library slot, passed in through the only constructor and replaceable through the
 * chainable setter.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class GetSlotInfoRequest {
    private PluginTapeLibrarySlot slot;

    public GetSlotInfoRequest(PluginTapeLibrarySlot slot) {
        this.slot = slot;
    }
}
