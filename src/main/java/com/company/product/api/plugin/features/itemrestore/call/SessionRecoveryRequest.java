/*
 * Carries what a session recovery needs: the session uuid, the items to recover, the recovery
 * type, how existing items are treated, and the target, path and credentials. The constructor sets
 * those nine fields. The resulting file name and progress listener stay null until they are set
 * through chained setters. The stop flag and stop callback come from the parent classes.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers the items of an item restore session to a share, or back where they were.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class SessionRecoveryRequest extends RecoveryRequest {
    private String sessionUuid;
    private RecoveryType recoveryType;
    private OverwriteBehaviour overwriteBehaviour;
    /**
     * The list is stored as passed and not copied.
     */
    private List<String> items;
    private String target;
    private String path;
    private String username;
    /**
     * The password is excluded from toString so a logged request does not print it. The username
     * is still printed.
     */
    @ToString.Exclude
    private String password;
    private String advancedOptions;
    /**
     * No constructor sets this field, so it is null unless its setter is called.
     */
    private String resultingFilename;
    @ToString.Exclude
    private ItemProgressListener progressListener;

    public SessionRecoveryRequest(String sessionUuid, RecoveryType recoveryType, OverwriteBehaviour overwriteBehaviour, List<String> items,
                                  String target, String path, String username, String password, String advancedOptions) {
        this.sessionUuid = sessionUuid;
        this.recoveryType = recoveryType;
        this.overwriteBehaviour = overwriteBehaviour;
        this.items = items;
        this.target = target;
        this.path = path;
        this.username = username;
        this.password = password;
        this.advancedOptions = advancedOptions;
    }
}
