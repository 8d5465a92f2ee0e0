/*
 * An immutable description of one dependency package; isSuccess judges the exit code of its
 * installer.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;

/**
 * A package installed before the main package. Its installer succeeded when it exited with one of
 * the successOn codes; an optional dependency may fail without failing the deployment.
 */
public class Dependency {
    private final File file;
    private final int[] successOn;
    private final boolean optional;

    public Dependency(File file, int[] successOn, boolean optional) {
        this.file = file;
        this.successOn = successOn;
        this.optional = optional;
    }

    public File getFile() {
        return file;
    }

    public int[] getSuccessOn() {
        return successOn;
    }

    public boolean isOptional() {
        return optional;
    }

    /**
     * A null or empty successOn accepts only 0. A non-empty one replaces that default, so {1}
     * accepts 1 and rejects 0, and {0, 1} accepts both but rejects 2.
     */
    public boolean isSuccess(int exitCode) {
        if (successOn == null || successOn.length == 0) {
            return exitCode == 0;
        }
        for (int code : successOn) {
            if (code == exitCode) {
                return true;
            }
        }
        return false;
    }
}
