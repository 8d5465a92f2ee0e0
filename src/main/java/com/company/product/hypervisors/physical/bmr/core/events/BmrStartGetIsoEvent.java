/*
 * Carries a request to fetch an ISO, with the requesting user, host and operation id, and records
 * the time the event was built. It is marked non-transient. The constructor fills everything
 * except the activity id, which a later setActivityId call supplies. The title and description
 * announce the start and name the user.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

@EventObject(
uuid = "9FA3F5A1C289429E9E5903D14528AB75",
id = "physical.bmr.start.get.iso.event",
supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR},
isTransient = false
)
public class BmrStartGetIsoEvent extends AbstractEvent
{
    private Long                  activityId;
    private String                operationUuid;
    private String                user;
    private String                host;
    // Captured once in the constructor and never reassigned, since there is no setter. It always
    // reflects the creation time, not the time the event is handled.
    private DateTime              dateTime;
    private GetIsoRequestDto      getIsoRequestDto;
    
    public BmrStartGetIsoEvent(String user,
            String host,
            GetIsoRequestDto getIsoRequestDto,
            String operationUuid)
    {
        this.user = user;
        this.host = host;
        this.getIsoRequestDto = getIsoRequestDto;
        this.operationUuid = operationUuid;
        
        // Reads the current time through DatetimeUtils at construction, so two events built one
        // after another get increasing or equal times.
        dateTime = DatetimeUtils.getCurrentDatetime();
        
        this.setL7Title("physical.event.bmr.get.iso.started.title");
        this.setL7Description("physical.event.bmr.get.iso.started.text", user);
    }
    
    public Long getActivityId()
    {
        return activityId;
    }
    
    // The activity id is never set by the constructor. Until this is called, getActivityId returns
    // null.
    public void setActivityId(Long activityId)
    {
        this.activityId = activityId;
    }
    
    public String getUser()
    {
        return user;
    }
    
    // Returns the request object held since construction. The getter's name differs from the
    // field's usual getX form, so property-based access by name would look for isoRequestDto.
    public GetIsoRequestDto getIsoRequestDto()
    {
        return getIsoRequestDto;
    }
    
    public String getOperationUuid()
    {
        return operationUuid;
    }
    
    public void setOperationUuid(String operationUuid)
    {
        this.operationUuid = operationUuid;
    }
    
    public DateTime getDateTime()
    {
        return dateTime;
    }
    
    public String getHost()
    {
        return host;
    }
}
