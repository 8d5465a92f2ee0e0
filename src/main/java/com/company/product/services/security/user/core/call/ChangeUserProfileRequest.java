/*
 * Carries the id of a user with a new display name and email for a profile change; setters store
 * values as given, nulls included, and return this.
 */
package com.company.product.services.security.user.core.call;

public class ChangeUserProfileRequest {
    private Long id;
    private String name;
    private String email;

    public Long getId() {
        return id;
    }

    public ChangeUserProfileRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public ChangeUserProfileRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public ChangeUserProfileRequest setEmail(String email) {
        this.email = email;
        return this;
    }
}
