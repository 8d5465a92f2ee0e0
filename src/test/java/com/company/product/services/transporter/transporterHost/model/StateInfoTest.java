package com.company.product.services.transporter.transporterHost.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.company.product.services.core.state.Alert;

import org.junit.Test;

public class StateInfoTest {

    @Test
    public void cloneOwnsACopyOfTheAlert() {
        Alert alert = new Alert(7L, "Transporter", "not reachable");
        StateInfo master = StateInfo.createAfterInitialCreationState().setAlert(alert);

        StateInfo clone = master.cloneInstance();

        assertNotSame(alert, clone.getAlert());
        assertEquals(alert.toString(), clone.getAlert().toString());
    }
}
