package com.company.product.services.util.maintenance.core.interfaces;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores map with information from {@link ProductMigrationAware#collectExportData()} method call,
 * to pass information into {@link ProductMigrationAware#exportTo(ZipOutputStream, MigrationCallState)} method
 * */
public class MigrationCallState {

    /**
     * Mutable and handed out directly. Each migration chooses its own keys and value types.
     */
    private Map<String, Object> stateEntries = new HashMap<>(2);

    public Map<String, Object> getStateEntries() {
        return stateEntries;
    }
}
