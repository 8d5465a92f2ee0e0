/*
 * Carries a request to create bootable media, together with the requesting user, host, session and
 * operation identifiers. Unlike the numbered bmr events, it is marked non-transient. The
 * constructor fills everything except the activity id and sets a started title and description
 * naming the user. Code that handles the event reads the request through the getters and may later
 * attach an activity id or replace the operation id.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
uuid = "9FA3F5A1C289429E9E5903D14528AB65",
id = "physical.bmr.create.bootable.media",
supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR},
isTransient = false
)
public class BmrStartCreateBootableMediaEvent extends AbstractEvent
{
    private String                      host;
    private String                      user;
    // The constructor does not set this field, so it is null until setActivityId is called.
    // Readers must allow for null before the activity has been assigned.
    private Long                        activityId;
    private String                      sessionUuid;
    // Set at construction but replaceable through setOperationUuid, so a value read before and
    // after that call can differ.
    private String                      operationUuid;
    private CreateBootableMediaRequestDto createBootableMediaRequestDto;
    
    public BmrStartCreateBootableMediaEvent(String host,
            String user,
            String sessionUuid,
            String operationUuid,
            CreateBootableMediaRequestDto createBootableMediaRequestDto)
    {
        this.host = host;
        this.user = user;
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.createBootableMediaRequestDto = createBootableMediaRequestDto;
        
        this.setL7Title("physical.event.bmr.create.bootable.media.started.title");
        // Only the user name reaches the description. The host, session, operation and request
        // stay on the event as data for its readers.
        this.setL7Description("physical.event.bmr.create.bootable.media.started.text", user);
    }
    
    public String getHost()
    {
        return host;
    }
    
    public Long getActivityId()
    {
        return activityId;
    }
    
    // The only way to set the activity id. Passing null returns the field to its unassigned state.
    public void setActivityId(Long activityId)
    {
        this.activityId = activityId;
    }
    
    public String getUser()
    {
        return user;
    }
    
    public String getSessionUuid()
    {
        return sessionUuid;
    }
    
    public String getOperationUuid()
    {
        return operationUuid;
    }
    
    // Overwrites the operation id given to the constructor. Nothing here checks for null or for a
    // value that repeats an earlier one.
    public void setOperationUuid(String operationUuid)
    {
        this.operationUuid = operationUuid;
    }
    
    public CreateBootableMediaRequestDto getCreateBootableMediaRequestDto()
    {
        return createBootableMediaRequestDto;
    }
}
