/*
 * Declares the group operations, keyed by Long ids, with save returning a Long. Every call reports
 * failure through the checked GroupManagementException, so callers must catch or declare it.
 */
package com.company.product.api.services.group;

import com.company.product.api.services.group.dto.SaveGroupRequest;
import com.company.product.services.core.annotations.N;

/**
 * Remote API of GroupFacade; the facade implements it.
 */
public interface GroupManagement {

    Long save(SaveGroupRequest request) throws GroupManagementException;

    void remove(Long id) throws GroupManagementException;

    void moveToGroup(Long id, @N Long groupId) throws GroupManagementException;

    void enable(Long id, boolean enabled) throws GroupManagementException;
}
