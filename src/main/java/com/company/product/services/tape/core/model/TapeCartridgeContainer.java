/*
 * Identifiable tape cartridge holder whose TYPE tells standalone drives, library drives, normal
 * slots and mail slots apart.
 */
package com.company.product.services.tape.core.model;

import com.company.product.services.core.model.Identifiable;

public interface TapeCartridgeContainer extends Identifiable {
    enum TYPE {
        STANDALONE_DRIVE,
        LIBRARY_DRIVE,
        LIBRARY_NORMAL_SLOT,
        LIBRARY_MAIL_SLOT;
    }

}
