/*
 * Slot subtype persisted with discriminator value 1; it adds no fields.
 */
package com.company.product.services.tape.device.library.core.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity

@DiscriminatorValue("1")

public class TapeLibraryMailSlot
        extends TapeLibrarySlot {

}
