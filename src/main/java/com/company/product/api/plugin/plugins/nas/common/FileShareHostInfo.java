/*
 * Immutable share record whose six values are all fixed by the constructor and read through
 * getters. The connection type picks CIFS or NFS. Username and password are held as plain strings,
 * and the extra mount options as one string.
 */
package com.company.product.api.plugin.plugins.nas.common;

import com.company.product.api.plugin.misc.EndpointInfo;

import lombok.Getter;

/**
 * A file share: its name, credentials, path, protocol and extra mount options.
 */
@Getter
public class FileShareHostInfo implements EndpointInfo {

    public enum CONNECTION_TYPE {
        CIFS, NFS
    }

    private final String name;
    private final String username;
    private final String password;
    private final String path;
    private final CONNECTION_TYPE connectionType;
    private final String advancedMountOptions;

    public FileShareHostInfo(String name, String username, String password, String path, CONNECTION_TYPE connectionType,
                             String advancedMountOptions) {
        this.name = name;
        this.username = username;
        this.password = password;
        this.path = path;
        this.connectionType = connectionType;
        this.advancedMountOptions = advancedMountOptions;
    }
}
