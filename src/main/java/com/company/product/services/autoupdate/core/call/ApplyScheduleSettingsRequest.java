/*
 * Carries the inputs for applying auto-update schedule settings on top of the async request base:
 * a start and a timezone as raw strings, the initiating user and a nullable notify flag. Every
 * setter returns this so calls can be chained.
 */
package com.company.product.services.autoupdate.core.call;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class ApplyScheduleSettingsRequest extends AsyncSupportedRequest {
    private String start;
    private String timezone;
    private User initiatedUser;
    private Boolean notifyUsers;

    public String getStart() {
        return start;
    }

    public ApplyScheduleSettingsRequest setStart(String start) {
        this.start = start;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public ApplyScheduleSettingsRequest setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public User getInitiatedUser() {
        return initiatedUser;
    }

    public ApplyScheduleSettingsRequest setInitiatedUser(User initiatedUser) {
        this.initiatedUser = initiatedUser;
        return this;
    }

    public Boolean getNotifyUsers() {
        return notifyUsers;
    }

    public ApplyScheduleSettingsRequest setNotifyUsers(Boolean notifyUsers) {
        this.notifyUsers = notifyUsers;
        return this;
    }

    @Override
    public String toString() {
        // None of this class's own fields are printed; the output is an empty brace block followed
        // by the base class text.
        return "ApplyScheduleSettingsRequest{\n" +
                "} " + super.toString();
    }
}
