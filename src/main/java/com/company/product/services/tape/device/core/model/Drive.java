package com.company.product.services.tape.device.core.model;

import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * A drive a cartridge can be loaded into: a standalone drive or a drive of a library.
 */
public interface Drive extends TapeCartridgeContainer {
}
