/*
 * Calls three static HypervUtils helpers with sample inputs: host name completion, path
 * normalizing and typing, and mapping a failure to an object condition.
 */
package com.company.product.hypervisors.hyperv.util;

import static org.junit.Assert.assertEquals;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;

import intel.management.wsman.core.exception.ObjectNotFoundException;

import java.io.IOException;

import org.junit.Test;

/**
 * The Hyper-V discovery names cluster nodes, stores paths and marks missing objects through these rules.
 */
public class HypervUtilsTest {

    @Test
    public void shortNodeNamesTakeTheDomainOfTheCluster() {
        // node1 gains corp.local from cluster.corp.local; a name that already has a domain keeps
        // it, and a cluster name without one adds nothing.
        assertEquals("node1.corp.local", HypervUtils.resolveHostName("cluster.corp.local", "node1"));
        assertEquals("node1.other.local", HypervUtils.resolveHostName("cluster.corp.local", "node1.other.local"));
        assertEquals("node1", HypervUtils.resolveHostName("cluster", "node1"));
    }

    @Test
    public void pathsAreStoredInOneFormAndTyped() {
        // Normalizing trims spaces, turns slashes into backslashes and drops a trailing separator,
        // except on a drive root such as C:\.
        assertEquals("C:\\VMs\\a", HypervUtils.normalizePath(" C:/VMs/a/ "));
        assertEquals("C:\\", HypervUtils.normalizePath("C:\\"));
        // The ClusterStorage match ignores drive letter case and a trailing slash, while
        // D:\ClusterStorageCopy stays local, so a prefix alone is not enough.
        assertEquals(Lang.get("hyperv.path.type.csv"), HypervUtils.detectPathType("c:/ClusterStorage/Volume1/"));
        assertEquals(Lang.get("hyperv.path.type.share"), HypervUtils.detectPathType("//server/share"));
        assertEquals(Lang.get("hyperv.path.type.local"), HypervUtils.detectPathType("D:\\ClusterStorageCopy"));
    }

    @Test
    public void onlyAnObjectTheHostDoesNotHoldIsNotFound() {
        // The ObjectNotFoundException is found as the cause of a wrapping RuntimeException; other
        // failures such as an IOException mean inaccessible.
        assertEquals(Hierarchical.CONDITION.NOT_FOUND,
                HypervUtils.resolveCondition(new RuntimeException(new ObjectNotFoundException("Msvm_ComputerSystem"))));
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE, HypervUtils.resolveCondition(new IOException("connection refused")));
    }
}
