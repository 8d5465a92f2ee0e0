package com.company.product.services.settings.core.model;

/**
 * Holds metadata information about setting
 */
public class SettingMetadata
{
    /**
     * R and W are separate grants; only RW allows both reading and writing.
     */
    public enum ACCESS {NONE,R,W,RW}

    /**
     * Setting name.
     */
    private String name;

    /**
     * Denotes whether the value of this setting should be considered as password.
     */
    private boolean isPassword;

    /**
     * Setting default value, can be of any kind.
     */
    private Object defaultValue;

    /**
     * Defines access level from outside.
     *
     * NONE - not accessible from outside
     * R - read-only value
     * W - write-only value
     * RW - read-write value
     */
    private ACCESS remoteAccess;

    /**
     * Creates a password setting which is not accessible from outside
     */
    public static SettingMetadata createPasswordNoRemote(String name, Object defaultValue)
    {
        return new SettingMetadata(name,true,defaultValue,ACCESS.NONE);
    }

    /**
     * Creates a setting which is not accessible from outside
     */
    public static SettingMetadata createNoRemote(String name, Object defaultValue)
    {
        return new SettingMetadata(name,false,defaultValue,ACCESS.NONE);
    }

    /**
     * Creates a password setting with the given remote access
     */
    public static SettingMetadata createPasswordWithRemote(String name, Object defaultValue, ACCESS remoteAccess)
    {
        return new SettingMetadata(name,true,defaultValue,remoteAccess);
    }

    /**
     * Creates a setting with the given remote access
     */
    public static SettingMetadata createWithRemote(String name, Object defaultValue, ACCESS remoteAccess)
    {
        return new SettingMetadata(name,false,defaultValue,remoteAccess);
    }

    /**
     * Private, so instances come only from the four factories. The password factories set
     * isPassword true, and the NoRemote factories fix access to NONE.
     */
    private SettingMetadata(String name, boolean password, Object defaultValue, ACCESS remoteAccess) {
        this.name = name;
        this.isPassword = password;
        this.defaultValue = defaultValue;
        this.remoteAccess = remoteAccess;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return name;
    }

    public boolean isPassword() {
        return isPassword;
    }

    public ACCESS getRemoteAccess() {
        return remoteAccess;
    }

    /**
     * NONE makes both canRead and canWrite return false. remoteAccess must be non-null, or these
     * calls throw NullPointerException.
     */
    public boolean canRead() {
        return remoteAccess.equals(ACCESS.R) || remoteAccess.equals(ACCESS.RW);
    }
    
    public boolean canWrite() {
        return remoteAccess.equals(ACCESS.W) || remoteAccess.equals(ACCESS.RW);
    }
}
