/*
 * Adds one flag, generatePassword, to the inherited local-user fields; it defaults to false and
 * its setter returns the subclass type.
 */
package com.company.product.services.security.user.core.call;

public class CreateLocalUserRequest extends SaveLocalUserRequest {
    private boolean generatePassword;

    public boolean isGeneratePassword() {
        return generatePassword;
    }

    public CreateLocalUserRequest setGeneratePassword(boolean generatePassword) {
        this.generatePassword = generatePassword;
        return this;
    }
}
