/*
 * Signals that a virtual mount session has closed, keeping the user session and mount session
 * identifiers. It is marked transient, unlike the recovery start and complete events.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "8A9E9EB661ADD22B0161ADD528DB0001",
    id = "virtual.mount.session.closed",
    isTransient = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }
)
public class VirtualMountSessionClosedEvent extends AbstractEvent
{
    private String userSessionId;
    private String sessionId;

    public VirtualMountSessionClosedEvent(String _userSessionId, String _sessionId)
    {
        userSessionId = _userSessionId;
        sessionId = _sessionId;

        // Only a title is set, with the mount session identifier as its argument; no description
        // key is given.
        setL7Title("services.rts.virtual.mount.event.closed", _sessionId);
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
