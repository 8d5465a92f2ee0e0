/*
 * One library slot at an index, of kind NORMAL or MAIL; its cartridge is not a constructor
 * argument and stays null until setCartridge is called.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeLibrarySlot {
    private Integer index;
    private TapeConstants.TAPE_SLOT_TYPE type;
    private PluginTapeCartridge cartridge;

    public PluginTapeLibrarySlot(Integer index, TapeConstants.TAPE_SLOT_TYPE type) {
        this.index = index;
        this.type = type;
    }
}
