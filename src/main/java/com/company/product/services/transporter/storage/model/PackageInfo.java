/*
 * Describes a package by its file name and the DependencyInfo entries it needs. The constructor is
 * private, so instances come only from the three describe overloads.
 */
package com.company.product.services.transporter.storage.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PackageInfo {

    public static PackageInfo describe(String fileName, List<DependencyInfo> dependencies) {
        return new PackageInfo(fileName, dependencies);
    }
    
    public static PackageInfo describe(String fileName, DependencyInfo... dependencies) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, so adding to
        // getDependencies() throws UnsupportedOperationException.
        return new PackageInfo(fileName, Arrays.asList(dependencies));
    }

    public static PackageInfo describe(String fileName) {
        // Collections.emptyList is immutable, so a package without dependencies still returns a
        // non-null, empty list.
        return new PackageInfo(fileName, Collections.emptyList());
    }
    
    private String fileName;
    private List<DependencyInfo> dependencies;

    private PackageInfo(String fileName, List<DependencyInfo> dependencies) {
        this.fileName = fileName;
        this.dependencies = dependencies;
    }

    public String getFileName() {
        return fileName;
    }

    public List<DependencyInfo> getDependencies() {
        return dependencies;
    }
    
}
