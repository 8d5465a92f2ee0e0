/*
 * Holds the values of a user-list request on top of AbstractUserAndRoleRequest. Each field has a
 * getter and a setter that returns this same instance, so a request can be built in one chained
 * expression. Nothing is checked or defaulted beyond Java's own field defaults.
 */
package com.company.product.services.security.user.mining.call;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import java.util.List;

public class GetUserListRequest extends AbstractUserAndRoleRequest {

    /**
     * Primitive, so it reads false until set, and an unset value cannot be told apart from an
     * explicit false; localUser behaves the same way.
     */
    private boolean masterTenant;
    private String tid;
    private String name;
    private String username;
    private String email;
    private List<Long> roldIds;
    private boolean localUser;
    /**
     * Boxed, so it can be null, meaning no value was given.
     */
    private Long groupId;
    private List<User.STATE> states;
    private String all;

    public boolean isMasterTenant() {
        return masterTenant;
    }

    public GetUserListRequest setMasterTenant(boolean masterTenant) {
        this.masterTenant = masterTenant;
        return this;
    }

    public String getTid() {
        return tid;
    }

    public GetUserListRequest setTid(String tid) {
        this.tid = tid;
        return this;
    }

    public String getName() {
        return name;
    }

    public GetUserListRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public GetUserListRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public GetUserListRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public List<Long> getRoldIds() {
        return roldIds;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getRoldIds; setStates works the same way.
     */
    public GetUserListRequest setRoldIds(List<Long> roldIds) {
        this.roldIds = roldIds;
        return this;
    }

    public boolean isLocalUser() {
        return localUser;
    }

    public GetUserListRequest setLocalUser(boolean localUser) {
        this.localUser = localUser;
        return this;
    }

    public Long getGroupId() {
        return groupId;
    }

    public GetUserListRequest setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }

    public List<User.STATE> getStates() {
        return states;
    }

    public GetUserListRequest setStates(List<User.STATE> states) {
        this.states = states;
        return this;
    }

    public String getAll() {
        return all;
    }

    public GetUserListRequest setAll(String all) {
        this.all = all;
        return this;
    }
}
