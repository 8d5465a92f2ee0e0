/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.base;

/**
 * Virtual volumes as GET /volumes lists them, and the snapshot action of POST /volumes/{name}.
 */
public class Volume {

    public static class Space {
        public Long reservedMiB;
        public Long rawReservedMiB;
        public Long usedMiB;
        public Long freeMiB;
    }

    public static class Policies {
        public Boolean staleSS;
        public Boolean oneHost;
        public Boolean zeroDetect;
        public Boolean system;
        public Boolean caching;
    }

    public static class Properties {
        public Integer id;
        public String name;
        public String uuid;
        public String wwn;
        public Integer state;
        public Integer baseId;
        public Integer parentId;
        public Integer physParentId;
        public Integer roChildId;
        public String copyOf;
        public Integer copyType;
        public String comment;
        public String domain;
        public Integer provisioningType;
        public Boolean readOnly;
        public Long sizeMiB;
        public String snapCPG;
        public String userCPG;
        public Space userSpace;
        public Space adminSpace;
        public Space snapshotSpace;
        public Policies policies;
        public Integer[] additionalStates;
        public Integer[] degradedStates;
        public Integer[] failedStates;
        public String creationTime8601;
        public Long creationTimeSec;
        public String expirationTime8601;
        public Long expirationTimeSec;
        public String retentionTime8601;
        public Long retentionTimeSec;
        public Integer ssSpcAllocLimitPct;
        public Integer ssSpcAllocWarningPct;
        public Integer usrSpcAllocLimitPct;
        public Integer usrSpcAllocWarningPct;
    }

    public static class Query {
        public Integer total;
        public Properties[] members;
    }

    /**
     * The createSnapshot action on a base volume.
     */
    public static class Snapshot {

        public static class Parameters {
            public String name;
            public String comment;
            public Boolean readOnly;
        }

        public final String action = "createSnapshot";
        public final Parameters parameters = new Parameters();
        public final transient String volumeName;

        public Snapshot(String volumeName) {
            this.volumeName = volumeName;
        }
    }
}
