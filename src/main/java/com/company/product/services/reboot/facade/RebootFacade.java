/*
 * Exposes reboot control and reboot status through the remoting API, guarded by the reboot
 * permission and also open to the master tenant. doReboot builds a user-initiated request and
 * passes it to RebootService, turning any failure into the API's exception. getRebootState reads
 * the current state holder from the same service and maps it to a DTO, adding a localized help
 * text and whether the local host is a NAS.
 */
package com.company.product.services.reboot.facade;

import com.company.product.api.services.reboot.RebootManagement;
import com.company.product.api.services.reboot.RebootManagementException;
import com.company.product.api.services.reboot.dto.RebootStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reboot.core.RebootService;
import com.company.product.services.reboot.core.call.StartRebootRequest;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.OsUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(RebootManagement.class)
public class RebootFacade implements RebootManagement {
    @Autowired
    private RebootService rebootService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_DIRECTOR_SERVICE_REBOOT")
    public void doReboot() throws RebootManagementException {
        try {
            StartRebootRequest request = new StartRebootRequest();
            // The request is marked asynchronous and attributed to a user initiator before it is
            // handed on; setAsync returns the request, so setInitiator can be chained onto it.
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            rebootService.doReboot(request);
        } catch (Throwable cause) {
            throw new RebootManagementException(cause);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_DIRECTOR_SERVICE_REBOOT")
    public RebootStateDto getRebootState() {
        RebootStateHolder state = rebootService.getRebootState();
        return toDto(state);
    }

    /**
     * Progress falls back to 0 when the holder has no progress listener, and the state is
     * converted into the DTO's own STATE enum.
     */
    private RebootStateDto toDto(RebootStateHolder info) {
        RebootStateDto dto = new RebootStateDto();

        // The help text is built on every call, whatever the state, from the product name and
        // support URL.
        String help = Lang.get("services.openapi.failed.startup",
                VersionService.getProductVersion().getProductName(),
                VersionService.getProductVersion().getSupportUrl());
        // The host type is detected again on each call rather than cached.
        boolean isNasOS = OsUtils.LOCAL_HOST_TYPE.isNas(OsUtils.detectLocalHostType());
        dto.setFailureReason(info.getFailureReason())
                .setProgress(info.getProgressListener() != null ? info.getProgressListener().getCurrentProgress() : 0)
                .setState(DtoHelperService.convertTo(RebootStateDto.STATE.class, info.getState()))
                .setRunningActivities(info.getRunningActivities())
                .setHelp(help)
                .setNas(isNasOS);
        return dto;
    }
}
