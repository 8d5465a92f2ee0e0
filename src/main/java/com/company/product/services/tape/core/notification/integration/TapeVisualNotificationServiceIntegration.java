/*
 * Reports tape health to the visual notification framework: the permission attribute names who may
 * see it, and the notification state carries an error count built from two DAO counts.
 */
package com.company.product.services.tape.core.notification.integration;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;
import com.company.product.services.tape.core.notification.TapeNotificationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TapeVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

    @Autowired
    private TapeNotificationDao tapeNotificationDao;

    @Override
    public String getPermissionAttribute() {
        return "PERMISSION_SHOW_CONFIGURATION_TAPE";
    }

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            // The count is failed tape devices plus failed tape cartridges, so 2 failed devices
            // and 1 failed cartridge give an error count of 3.
            return new VisualNotificationStateResponse().setErrorCount(tapeNotificationDao.countFailedTapeDevices() + tapeNotificationDao.countFailedTapeCartridges());
        } catch (Throwable t) {
            // Any failure in either count, errors included, is wrapped, so callers only see
            // VisualNotificationServiceException.
            throw new VisualNotificationServiceException(t);
        }
    }
}
