/*
 * Holds usage counts for each kind of resource, including separate VM and socket counts for Rtr
 * and Monitoring. The values are fixed at construction, since the class exposes only getters.
 */
package com.company.product.services.licensing.core.call;

public class ResourceUsageSummaryResponse {
    private int vms;
    private int sockets;
    private int ec2Instances;
    private int physicalServers;
    private int physicalWorkstations;
    private int miscellaneous;
    private int office365Users;
    private int oracleDatabases;
    /**
     * This is the only long field, so the NAS total can go beyond the int range that bounds the
     * other counts, for example above 2147483647.
     */
    private long totalNasSize;
    private int vmsForRtr;
    private int socketsForRtr;
    private  int vmsForMonitoring;
    private int socketsForMonitoring;

    /**
     * Takes thirteen positional arguments, twelve of them int, so putting values in the wrong
     * order compiles silently. The order is vms, sockets, ec2Instances, physicalServers,
     * physicalWorkstations, miscellaneous, office365Users, oracleDatabases, totalNasSize,
     * vmsForRtr, socketsForRtr, vmsForMonitoring, socketsForMonitoring. The only misplacement the
     * compiler rejects is a long value passed in an int slot.
     */
    public ResourceUsageSummaryResponse(int vms, int sockets, int ec2Instances, int physicalServers, int physicalWorkstations, int miscellaneous, int office365Users, int oracleDatabases, long totalNasSize, int vmsForRtr, int socketsForRtr, int vmsForMonitoring, int socketsForMonitoring) {
        this.vms = vms;
        this.sockets = sockets;
        this.ec2Instances = ec2Instances;
        this.physicalServers = physicalServers;
        this.physicalWorkstations = physicalWorkstations;
        this.miscellaneous = miscellaneous;
        this.office365Users = office365Users;
        this.oracleDatabases = oracleDatabases;
        this.totalNasSize = totalNasSize;
        this.vmsForRtr = vmsForRtr;
        this.socketsForRtr = socketsForRtr;
        this.vmsForMonitoring = vmsForMonitoring;
        this.socketsForMonitoring = socketsForMonitoring;
    }

    public int getEc2Instances() {
        return ec2Instances;
    }

    public int getPhysicalServers() {
        return physicalServers;
    }

    public int getPhysicalWorkstations() {
        return physicalWorkstations;
    }

    public int getMiscellaneous() {
        return miscellaneous;
    }

    public int getOracleDatabases() {
        return oracleDatabases;
    }

    public int getOffice365Users() {
        return office365Users;
    }

    public int getVms() {
        return vms;
    }

    public int getSockets() {
        return sockets;
    }

    public long getTotalNasSize() {
        return totalNasSize;
    }

    public int getVmsForRtr() {
        return vmsForRtr;
    }

    public int getSocketsForRtr() {
        return socketsForRtr;
    }

    public int getVmsForMonitoring() {
        return vmsForMonitoring;
    }

    public int getSocketsForMonitoring() {
        return socketsForMonitoring;
    }
}
