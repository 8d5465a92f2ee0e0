/*
 * A hint naming one of four job roles. The constructor is private, so source() is the sole
 * factory, and it always gives SOURCE.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

/**
 * Tells on which side of a job (source or target) a reported object lives.
 */
public class RoleHint implements Hint {

    public enum ROLE {
        SOURCE, TARGET, SOURCE_TRANSPORTER, TARGET_TRANSPORTER
    }

    private final ROLE role;

    private RoleHint(ROLE role) {
        this.role = role;
    }

    public static RoleHint source() {
        return new RoleHint(ROLE.SOURCE);
    }

    public ROLE getRole() {
        return role;
    }
}
