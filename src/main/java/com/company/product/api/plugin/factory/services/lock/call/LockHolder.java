/*
 * Pairs the uuids of the locked items with the uuids of the locks the host granted on them.
 */
package com.company.product.api.plugin.factory.services.lock.call;

import java.util.List;

/**
 * The locks granted for a set of items.
 */
public interface LockHolder {

    String[] getItemUuidList();

    List<String> getLockUuidList();
}
