/*
 * Turns event entities and user ids into API DTOs for the event facade. The first toDto copies an
 * Event field by field into an EventDto, maps severity, type and source onto ApiConstants enums,
 * and attaches a user info DTO and schedule name that the caller has already resolved. The second
 * toDto classifies a triggering user id as system, anonymous or normal, and reads normal users
 * through the resolver under the master-tenant annotation. The facade calls the second once per
 * distinct user and passes its result into the first.
 */
package com.company.product.services.event.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventDtoHelperService {

    @Autowired
    private GenericResolver gr;

    public EventDto toDto(Event event, EventUserInfoDto eventUserInfoDto, String scheduleName) {

        return new EventDto()
                .setId(event.getId())
                .setName(event.getName())
                .setSeverity(DtoHelperService.convertTo(ApiConstants.EVENT_SEVERITY.class, event.getSeverity()))
                .setType(DtoHelperService.convertTo(ApiConstants.EVENT_TYPE.class, event.getType()))
                .setSource(DtoHelperService.convertTo(ApiConstants.EVENT_SOURCE.class, EventConstants.SOURCE_VALUES[event.getSource()]))
                .setUpdated(event.getUpdated())
                .setProgress(event.getProgress())
                .setTitle(event.getTitle())
                .setText(event.getDescription())
                .setDismissible(event.getDismissible())
                .setDismissed(event.getDismissed())
                .setJobId(event.getJobId())
                .setlParam(event.getlParam())
                .setrParam(event.getrParam())
                .setJobScheduleName(scheduleName)
                .setUserInfo(eventUserInfoDto);
    }

    /**
     * A null id returns null instead of an empty DTO, so callers must check the id or the result
     * before using it.
     */
    @RunAsMasterTenant
    public EventUserInfoDto toDto(Long userId) throws AuthenticationManagementException {
        try {
            if (userId == null) {
                return null;
            }
            final EventUserInfoDto dto = new EventUserInfoDto();
            // The checks run in a fixed order: system, then anonymous, then virtual. A virtual
            // user throws FeatureNotSupportedException, which the catch below wraps like any other
            // failure.
            if (AuthenticationInfoService.isSystemUser(userId)) {
                dto.setType(EventUserInfoDto.EVENT_USER_TYPE.SYSTEM);
            } else if (AuthenticationInfoService.isAnonymousUser(userId)) {
                dto.setType(EventUserInfoDto.EVENT_USER_TYPE.ANONYMOUS);
            } else if (AuthenticationInfoService.isVirtualUser(userId)) {
                throw new FeatureNotSupportedException("unsupported user type");
            } else {
                // dto is final so the read lambda can fill it in place. An id with no stored user
                // yields a DTO with only deleted set and no type, and the tenant name stays unset
                // for users without a tenant.
                gr.read(() -> {
                    User user = gr.get(User.class, userId);
                    if (user != null) {
                        dto.setType(EventUserInfoDto.EVENT_USER_TYPE.NORMAL)
                                .setName(user.getDisplayName());
                        if (user.getTenant() != null) {
                            dto.setTenantName(user.getTenant().getName());
                        }
                    } else {
                        dto.setDeleted(true);
                    }
                });
            }
            return dto;
        } catch (Exception e) {
            throw new AuthenticationManagementException(e);
        }
    }
}
