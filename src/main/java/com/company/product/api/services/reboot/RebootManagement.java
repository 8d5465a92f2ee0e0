/*
 * doReboot may throw RebootManagementException; getRebootState declares no checked exception and
 * reports through RebootStateDto.
 */
package com.company.product.api.services.reboot;

import com.company.product.api.services.reboot.dto.RebootStateDto;

/**
 * Remote API of RebootFacade; the facade implements it.
 */
public interface RebootManagement {

    void doReboot() throws RebootManagementException;

    RebootStateDto getRebootState();
}
