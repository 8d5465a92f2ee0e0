/*
 * Carries the result of a package fetch: the local package file and the files it depends on. The
 * list and each Dependency's successOn array are stored and returned by reference, so later
 * changes by either side are seen by the other.
 */
package com.company.product.services.transporter.storage.call;

import java.io.File;
import java.util.List;

public class GetPackageResponse {
    
    private File packageFile;
    private List<Dependency> dependencies;

    public GetPackageResponse(File packageFile, List<Dependency> dependencies) {
        this.packageFile = packageFile;
        this.dependencies = dependencies;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public File getPackageFile() {
        return packageFile;
    }
    
    public static class Dependency {
        
        private File file;
        private int[] successOn;
        private boolean optional;

        /**
         * successOn is kept exactly as passed, with no copy or null check.
         */
        public Dependency(File file, int[] successOn, boolean optional) {
            this.file = file;
            this.successOn = successOn;
            this.optional = optional;
        }

        public boolean isOptional() {
            return optional;
        }
        
        public File getFile() {
            return file;
        }

        public int[] getSuccessOn() {
            return successOn;
        }
        
    }
    
}
