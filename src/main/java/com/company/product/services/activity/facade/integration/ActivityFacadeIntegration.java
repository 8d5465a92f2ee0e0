/*
 * Contract that each activity kind implements, so callers can read a detail view and start or stop
 * activities by id without knowing the kind.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityServiceException;

public interface ActivityFacadeIntegration {
    ActivityDetailDto  getCommonInfo(Long id) throws ActivityServiceException;
    <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long id) throws ActivityServiceException;
    void start(Long id) throws ActivityServiceException;
    /**
     * Unless overridden, restart ignores the client's UTC offset and simply calls start with the
     * same id.
     */
    default void restart(Long id, int clientTimeOffsetToUtc) throws ActivityServiceException {
        start(id);
    }
    void stop(Long... idList) throws ActivityServiceException;
}
