/*
 * Signals that a virtual mount session has opened, keeping the user session identifier and the
 * mount session identifier. It mirrors the closed event apart from its uuid, id and title key.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "8A9E9EB661ADD22B0161ADD22B0C0000",
    id = "virtual.mount.session.opened",
    isTransient = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }
)
public class VirtualMountSessionOpenedEvent extends AbstractEvent
{
    private String userSessionId;
    private String sessionId;

    public VirtualMountSessionOpenedEvent(String _userSessionId, String _sessionId)
    {
        userSessionId = _userSessionId;
        sessionId = _sessionId;

        // The title takes the mount session identifier as its only argument, and no description is
        // set.
        setL7Title("services.rts.virtual.mount.event.opened", _sessionId);
    }

    public String getUserSessionId()
    {
        return userSessionId;
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
