/*
 * Holds operation metadata keyed by uuid in a plain HashMap. The getter returns that map directly,
 * and the class adds no synchronization of its own.
 */
package com.company.product.services.util.operation.model;

import java.util.HashMap;
import java.util.Map;

public class OperationHolder {

    private Map<String, OperationMetadata> uuidToOperation = new HashMap<String, OperationMetadata>();

    public Map<String, OperationMetadata> getUuidToOperation() {
        return uuidToOperation;
    }

}
