/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.base;

/**
 * Hosts as GET /hosts lists them.
 */
public class Host {

    public static class Descriptors {
        public String location;
        public String IPAddr;
        public String os;
        public String model;
        public String contact;
        public String comment;
    }

    public static class Properties {
        public Integer id;
        public String name;
        public String domain;
        public Integer persona;
        public Descriptors descriptors;
        public FCpaths[] FCPaths;
        public iSCSIpaths[] iSCSIPaths;
        public Boolean initiatorChapEnabled;
        public String initiatorChapName;
        public Boolean targetChapEnabled;
        public String targetChapName;
    }

    public static class Query {
        public Integer total;
        public Properties[] members;
    }
}
