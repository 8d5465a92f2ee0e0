/*
 * A mutable holder of the install options. Every setter returns this, so options are built in a
 * chain and handed to a deployment request.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What to install: the package file, the packages it needs first, and whether a new pre-shared key
 * is written on the host. Subclasses return their own type from the setters, so chains keep it.
 */
public class PackageOptions {
    private File packageFile;
    /**
     * Starts empty and is never null, because setDependencies turns null into a new empty list;
     * callers can iterate without a check. A non-null list is stored itself, so later changes to
     * it show here.
     */
    private List<Dependency> dependencies = new ArrayList<>();
    private boolean injectKey;

    public File getPackageFile() {
        return packageFile;
    }

    public PackageOptions setPackageFile(File packageFile) {
        this.packageFile = packageFile;
        return this;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public PackageOptions setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies == null ? new ArrayList<>() : dependencies;
        return this;
    }

    public boolean isInjectKey() {
        return injectKey;
    }

    public PackageOptions setInjectKey(boolean injectKey) {
        this.injectKey = injectKey;
        return this;
    }
}
