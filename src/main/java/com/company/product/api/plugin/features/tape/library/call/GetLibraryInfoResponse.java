/*
 * The slots list is not initialized here, so it is null until set; each slot carries its index,
 * kind and cartridge.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The slots of a library, with the cartridges in them.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class GetLibraryInfoResponse {
    private List<PluginTapeLibrarySlot> slots;
}
