/*
 * Plain data holder filled by Gson from the verified update-check JSON, which matches JSON keys to
 * field names. It carries the latest version and build, documentation and download links, server
 * URLs, and maps of download entries. Top-level fields have getters only, so values arrive solely
 * through deserialization, while the nested types also offer chaining setters.
 */
package com.company.product.services.home.updateCheck.call;

import java.util.Map;

public class ProductUpdateCheckResponse {
    /**
     * Boxed numbers stay null when the JSON omits them, so callers must check before unboxing.
     */
    private Integer formatVersion;
    private String productVersion;
    private String productVersionShort;
    private Integer productBuild;
    private String downloadLink;
    private String releaseNotesLink;
    private String updateInstructionsLink;
    private String pqlDownloadLink;
    /**
     * Primitive, so a missing key leaves it false; it is read through getRequireReadReleaseNotes
     * at the end of the class.
     */
    private boolean requireReadReleaseNotes;

    /**
     * Server URLs taken from the update-check JSON; each is null when absent.
     */
    private String updateServerUrl;
    private String crmServerUrl;
    private String eventServerUrl;
    private String ipLookupUrl;
    private String productUsageServerUrl;

    /**
     * Every map is null, not empty, when its key is missing, and its keys are whatever strings the
     * JSON uses.
     */
    private Map<String, DownloadLinkInfo> productVersionVmwareTransporterVaDownloadLinkMap;
    private Map<String, String> productTypeDownloadLinkMap;

    private Map<String, DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap;

    /**
     * Each entry holds separate Windows and Linux link infos, either of which may be null.
     */
    private Map<String, DownloadLinkInfoWrapper> productVersionAgentDownloadLinkMap;

    private Map<String, DownloadLinkInfo> productVersionWindowsJavaTransporterDownloadLinkMap;
    private Map<String, DownloadLinkInfo> productVersionWindowsTransporterDownloadLinkMap;
    private Map<String, BmrDownloadLinkInfo> bmrIsoMap;
    /**
     * Like productTypeDownloadLinkMap, this map holds plain string values rather than link info
     * objects.
     */
    private Map<String, String> vcRedistDownloadLinkMap;

    public String getUpdateInstructionsLink() {
        return updateInstructionsLink;
    }

    public String getProductVersionShort() {
        return productVersionShort;
    }

    public String getReleaseNotesLink() {
        return releaseNotesLink;
    }

    public Integer getFormatVersion() {
        return formatVersion;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public Integer getProductBuild() {
        return productBuild;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getUpdateServerUrl() {
        return updateServerUrl;
    }

    public String getCrmServerUrl() {
        return crmServerUrl;
    }

    public String getEventServerUrl() {
        return eventServerUrl;
    }

    public String getProductUsageServerUrl() {
        return productUsageServerUrl;
    }

    public Map<String, DownloadLinkInfo> getProductVersionVmwareTransporterVaDownloadLinkMap() {
        return productVersionVmwareTransporterVaDownloadLinkMap;
    }

    public Map<String, String> getProductTypeDownloadLinkMap() {
        return productTypeDownloadLinkMap;
    }

    public Map<String, String> getVcRedistDownloadLinkMap() {
        return vcRedistDownloadLinkMap;
    }

    public Map<String, DownloadLinkInfo> getProductVersionNutanixTransporterDiskDownloadLinkMap() {
        return productVersionNutanixTransporterDiskDownloadLinkMap;
    }

    public Map<String, DownloadLinkInfoWrapper> getProductVersionAgentDownloadLinkMap() {
        return productVersionAgentDownloadLinkMap;
    }

    public Map<String, DownloadLinkInfo> getProductVersionWindowsJavaTransporterDownloadLinkMap() {
        return productVersionWindowsJavaTransporterDownloadLinkMap;
    }

    public Map<String, DownloadLinkInfo> getProductVersionWindowsTransporterDownloadLinkMap() {
        return productVersionWindowsTransporterDownloadLinkMap;
    }

    public String getPqlDownloadLink() {
        return pqlDownloadLink;
    }

    public String getIpLookupUrl() {
        return ipLookupUrl;
    }

    /**
     * Groups two DownloadLinkInfo values per key; Gson fills it through its fields, and the
     * setters return this so code can build one in a single chain.
     */
    public static class DownloadLinkInfoWrapper {
        private DownloadLinkInfo windows;
        private DownloadLinkInfo linux;

        public DownloadLinkInfo getWindows() {
            return windows;
        }

        public DownloadLinkInfoWrapper setWindows(DownloadLinkInfo windows) {
            this.windows = windows;
            return this;
        }

        public DownloadLinkInfo getLinux() {
            return linux;
        }

        public DownloadLinkInfoWrapper setLinux(DownloadLinkInfo linux) {
            this.linux = linux;
            return this;
        }
    }

    /**
     * A link with its hash; either may be null when the JSON leaves it out.
     */
    public static class DownloadLinkInfo {
        private String link;
        private String hash;

        public String getHash() {
            return hash;
        }

        public DownloadLinkInfo setHash(String hash) {
            this.hash = hash;
            return this;
        }

        public String getLink() {
            return link;
        }

        public DownloadLinkInfo setLink(String link) {
            this.link = link;
            return this;
        }
    }


    public Map<String, BmrDownloadLinkInfo> getBmrIsoMap() {
        return bmrIsoMap;
    }

    /**
     * Same shape as DownloadLinkInfo, but the second string is named checksum, so JSON for this
     * map must use that key.
     */
    public static class BmrDownloadLinkInfo {
        private String checksum;
        private String link;

        public String getChecksum() {
            return checksum;
        }

        public BmrDownloadLinkInfo setChecksum(String checksum) {
            this.checksum = checksum;
            return this;
        }

        public String getLink() {
            return link;
        }

        public BmrDownloadLinkInfo setLink(String link) {
            this.link = link;
            return this;
        }
    }

	public boolean getRequireReadReleaseNotes() {
		return requireReadReleaseNotes;
	}
}
