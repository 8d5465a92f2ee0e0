/*
 * Slot subtype persisted with discriminator value 0; it declares no fields of its own.
 */
package com.company.product.services.tape.device.library.core.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity

@DiscriminatorValue("0")

public class TapeLibraryNormalSlot
        extends TapeLibrarySlot {

}
