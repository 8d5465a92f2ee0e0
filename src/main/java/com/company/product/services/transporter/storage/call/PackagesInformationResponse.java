/*
 * Bundles a base path with two maps: package name to FileInfo (version and size), and package id
 * to name. An id therefore reaches its info in two lookups, first to the name and then to the
 * FileInfo. All three values are stored as passed and returned without copying.
 */
package com.company.product.services.transporter.storage.call;

import java.util.Map;

public class PackagesInformationResponse {
    
    private String packageBasePath;
    private Map<String, FileInfo> packageNameToInfo;
    private Map<String, String> packageIdToName;

    public PackagesInformationResponse(String packageBasePath, Map<String, FileInfo> packageNameToInfo, Map<String, String> packageIdToName) {
        this.packageBasePath = packageBasePath;
        this.packageNameToInfo = packageNameToInfo;
        this.packageIdToName = packageIdToName;
    }

    public String getPackageBasePath() {
        return packageBasePath;
    }

    public Map<String, FileInfo> getPackageNameToInfo() {
        return packageNameToInfo;
    }

    public Map<String, String> getPackageIdToName() {
        return packageIdToName;
    }

    public static class FileInfo {
        
        private String version;
        /**
         * Boxed Long, so a size may be null, which a primitive long could not hold.
         */
        private Long size;

        public FileInfo(String version, Long size) {
            this.version = version;
            this.size = size;
        }

        public String getVersion() {
            return version;
        }

        public Long getSize() {
            return size;
        }
    }
    
}
