/*
 * Tests the current and desired value pairs of a tape device: areCriticalChanges reports whether a
 * critical setting's desired value differs from its current one, rollback gives up the desired
 * values and apply takes them.
 */
package com.company.product.services.tape.device.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.junit.Test;

/**
 * Which edits of a device wait for an attach, and how a pending edit is dropped.
 */
public class TapeDeviceTest {

    private static TapeDevice drive() {
        TransporterHost transporter = new TransporterHost();
        transporter.setId(7L);
        // Every current value equals its desired one, so a fresh drive has nothing pending; each
        // assertion then changes desired values only.
        return new TapeDrive()
                .setName("drive").setNameDesired("drive")
                .setUuid("u1").setUuidDesired("u1")
                .setPath("/dev/nst0").setPathDesired("/dev/nst0")
                .setAssignedTransporter(transporter).setAssignedTransporterDesired(transporter);
    }

    @Test
    public void editsOfTheDeviceItselfAreCriticalOthersAreNot() {
        // Name and location edits are not critical, while path, uuid, compression and the assigned
        // transporter are; the transporters differ by id, 7 versus 8.
        assertFalse(drive().setNameDesired("renamed").setLocationDesired(new TapeLocation()).areCriticalChanges());
        assertTrue(drive().setPathDesired("/dev/nst1").areCriticalChanges());
        assertTrue(drive().setUuidDesired("u2").areCriticalChanges());
        assertTrue(drive().setCompressionDesired(TapeDevice.TAPE_COMPRESSION.ENABLED).areCriticalChanges());
        TransporterHost other = new TransporterHost();
        other.setId(8L);
        assertTrue(drive().setAssignedTransporterDesired(other).areCriticalChanges());
    }

    @Test
    public void rollbackDropsThePendingEditAndApplyTakesIt() {
        // Rollback resets desired values to the current ones and apply copies the desired path
        // into the current one; either way nothing critical stays pending.
        TapeDevice rolledBack = drive().setPathDesired("/dev/nst1").setNameDesired("renamed").rollbackEditChanges();
        assertEquals("/dev/nst0", rolledBack.getPathDesired());
        assertEquals("drive", rolledBack.getNameDesired());
        assertFalse(rolledBack.areCriticalChanges());

        TapeDevice applied = drive().setPathDesired("/dev/nst1").applyEditChanges();
        assertEquals("/dev/nst1", applied.getPath());
        assertFalse(applied.areCriticalChanges());
    }
}
