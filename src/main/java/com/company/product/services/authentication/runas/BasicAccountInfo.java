/*
 * Holds one user id and one tenant identifier as an AccountInfo value object. The static factories
 * fill the pair from their arguments, from the context that AuthenticationInfoService and
 * MultitenancyInfoService report at call time, or from PlatformConstants.DEFAULT_SYSTEM_USER_ID
 * and the literal tenant "0". The tenant, user and system predicates pass the stored fields to
 * those same services. equals and hashCode use both fields, so two instances built from the same
 * pair are interchangeable as map or set keys.
 */
package com.company.product.services.authentication.runas;

import java.util.Objects;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

public class BasicAccountInfo implements AccountInfo {


    /**
     * Set only by the constructor and never reassigned, so an instance never changes after
     * creation; either field may be null.
     */
    private Long userId;

    private
    String tenantIdentifier;

    private BasicAccountInfo(Long userId, String tenantIdentifier) {
        this.userId = userId;
        this.tenantIdentifier = tenantIdentifier;
    }

    /**
     * Takes its arguments in the reverse order of create(Long, String) but builds the same object,
     * so swapped arguments of matching types compile silently.
     */
    public static BasicAccountInfo createFrom(String tenantIdentifier, Long userId) {
        return new BasicAccountInfo(userId, tenantIdentifier);
    }


    public static BasicAccountInfo create(Long userId, String tenantIdentifier) {
        return new BasicAccountInfo(userId, tenantIdentifier);
    }


    /**
     * Copies the current user and tenant when called, so later changes to the context do not
     * affect the returned instance.
     */
    public static BasicAccountInfo create() {
        return new BasicAccountInfo(AuthenticationInfoService.getCurrentUserId(), MultitenancyInfoService.getTenantIdentifier());
    }

    public static BasicAccountInfo createCurrent() {
        return new BasicAccountInfo(AuthenticationInfoService.getCurrentUserId(), MultitenancyInfoService.getTenantIdentifier());
    }


    /**
     * Reads the tenant through the EvenIfEmpty lookup, unlike create() and createSystem().
     */
    public static BasicAccountInfo create(Long userId) {
        return new BasicAccountInfo(userId, MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
    }


    public static BasicAccountInfo createSystem() {
        return new BasicAccountInfo(PlatformConstants.DEFAULT_SYSTEM_USER_ID, MultitenancyInfoService.getTenantIdentifier());
    }


    /**
     * Returns the interface type; a null tid gives an instance whose hasTenant() is false.
     */
    public static AccountInfo createSystem(String tid) {
        return new BasicAccountInfo(PlatformConstants.DEFAULT_SYSTEM_USER_ID, tid);
    }

    public static BasicAccountInfo createMasterSystem() {
        return new BasicAccountInfo(PlatformConstants.DEFAULT_SYSTEM_USER_ID, "0");
    }

    public static BasicAccountInfo createMaster(Long userId) {
        return new BasicAccountInfo(userId, "0");
    }


    public static BasicAccountInfo createEvenIfEmpty() {
        return new BasicAccountInfo(AuthenticationInfoService.getCurrentUserId(), MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
    }


    /**
     * Returns null for null input and copies both values from any AccountInfo implementation into
     * a new BasicAccountInfo.
     */
    public static BasicAccountInfo copyOf( AccountInfo original ) {
        return  null == original ? null : new BasicAccountInfo(original.getUserId(),original.getTenantIdentifier() );
    }


    @Override
    public boolean belongsToTenant(String someTenantIdentifier) {
        // Throws NullPointerException when the argument is null; when the stored tenant is null,
        // any non-null argument gives false.
        return someTenantIdentifier.equals(tenantIdentifier);
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public boolean isMasterTenant() {
        return MultitenancyInfoService.isMasterTenant(tenantIdentifier);
    }

    @Override
    public boolean isSystemUser() {
        return AuthenticationInfoService.isSystemUser(userId);
    }

    @Override
    public boolean isAnonymousUser() {
        return AuthenticationInfoService.isAnonymousUser(userId);
    }

    /**
     * Not part of the interface, so it is only reachable through a BasicAccountInfo reference.
     */
    public boolean hasUser() {
        return userId != null;
    }

    @Override
    public boolean hasTenant() {
        return tenantIdentifier != null;
    }

    @Override
    public String getTenantIdentifier() {
        return tenantIdentifier;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means another AccountInfo implementation is never equal, even when
        // it holds the same values.
        if (o == null || getClass() != o.getClass()) return false;

        BasicAccountInfo that = (BasicAccountInfo) o;

        if (!Objects.equals(tenantIdentifier, that.tenantIdentifier)) return false;
        return Objects.equals(userId, that.userId);

    }

    @Override
    public int hashCode() {
        // Example: userId 5L hashes to 5 and tenant "0" hashes to 48, giving 31*5+48 = 203; with
        // both fields null the result is 0.
        int result = Objects.hashCode(userId);
        result = 31 * result + Objects.hashCode(tenantIdentifier);
        return result;
    }

    @Override
    public String toString() {
        return "AccountInfo{" +
                "userId=" + userId +
                ", tenantIdentifier='" + tenantIdentifier + '\'' +
                '}';
    }
}
