/*
 * Contract each device-kind handler implements for the remote API. Every operation takes a device
 * id, or no id for the all-device calls, and reports failure as TapeDeviceManagementException.
 * toDto is the exception: it converts an already loaded TapeDevice and declares no checked
 * exception.
 */
package com.company.product.services.tape.device.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.services.tape.device.core.model.TapeDevice;

import java.util.List;

/**
 * What the remote API does with a tape device, done one way for each kind of device; the
 * integrations are keyed by TapeConstants.DEVICE_TYPE.
 */
public interface TapeDeviceFacadeIntegration {

    void attach(Long id) throws TapeDeviceManagementException;

    void detach(Long id) throws TapeDeviceManagementException;

    /**
     * isFullRefresh is passed through unchanged; what a full refresh does differs between device
     * kinds.
     */
    void refresh(Long id, boolean isFullRefresh) throws TapeDeviceManagementException;

    void refreshAll(boolean isFullRefresh) throws TapeDeviceManagementException;

    void rollback(Long id) throws TapeDeviceManagementException;

    /**
     * Kept apart from remove: it returns an OperationCheckResponseDto, while remove returns
     * nothing.
     */
    OperationCheckResponseDto canRemove(Long id) throws TapeDeviceManagementException;

    void remove(Long id) throws TapeDeviceManagementException;

    void scanCartridge(Long id) throws TapeDeviceManagementException;

    void eraseCartridge(Long id, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException;

    List<TapeDeviceDto> getDevices() throws TapeDeviceManagementException;

    TapeDeviceDto getDeviceInfo(Long id) throws TapeDeviceManagementException;

    /**
     * Takes the model object rather than an id, so getDevices and getDeviceInfo implementations
     * can share it.
     */
    TapeDeviceDto toDto(TapeDevice tapeDevice);
}
