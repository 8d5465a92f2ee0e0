/*
 * Declares one call that returns the whole notification area state and may throw
 * VisualNotificationManagementException.
 */
package com.company.product.api.services.notification.visual;

import com.company.product.api.services.notification.visual.dto.GetNotificationsResponseDto;

/**
 * Remote API of VisualNotificationFacade; the facade implements it.
 */
public interface VisualNotificationManagement {

    GetNotificationsResponseDto getNotifications() throws VisualNotificationManagementException;
}
