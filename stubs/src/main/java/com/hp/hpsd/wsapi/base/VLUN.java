/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.base;

/**
 * Exports of volumes to hosts (VLUNs) as GET /vluns lists them, and the body of POST /vluns.
 */
public class VLUN {

    public static class Properties {
        public Integer lun;
        public String volumeName;
        public String hostname;
        public String remoteName;
        public PortPos portPos;
        public Integer type;
        public String volumeWWN;
        public Integer multipathing;
        public Integer failedPathPol;
        public Integer failedPathInterval;
        public String hostDeviceName;
        public Boolean active;
    }

    public static class Query {
        public Integer total;
        public Properties[] members;
    }

    public static class Parameters {
        public String volumeName;
        public Integer lun;
        public String hostname;
        public Boolean autoLun;

        public Parameters(String volumeName, int lun) {
            this.volumeName = volumeName;
            this.lun = lun;
        }
    }
}
