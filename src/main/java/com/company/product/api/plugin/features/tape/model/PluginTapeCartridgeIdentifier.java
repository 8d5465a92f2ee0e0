/*
 * Four ways to recognise a cartridge: uuid, previous uuid, barcode and label, all optional
 * Strings.
 */
package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeCartridgeIdentifier {
    private String uuid;
    private String previousUuid;
    private String barcode;
    private String label;
}
