/*
 * Persistent tape device subtype stored with discriminator value "0" that implements Drive and
 * adds no fields or behaviour of its own.
 */
package com.company.product.services.tape.device.drive.core.model;

import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("0")
public class TapeDrive extends TapeDevice implements Drive {
}
