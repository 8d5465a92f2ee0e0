/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * Describes one performance counter; unlike the vim25 class it has no statsType or level fields.
 */
public class PerfCounterInfo {
    public int key;
    public ElementDescription nameInfo;
    public ElementDescription groupInfo;
    public ElementDescription unitInfo;
    public PerfSummaryType rollupType;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public ElementDescription getNameInfo() {
        return nameInfo;
    }

    public void setNameInfo(ElementDescription nameInfo) {
        this.nameInfo = nameInfo;
    }

    public ElementDescription getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(ElementDescription groupInfo) {
        this.groupInfo = groupInfo;
    }

    public ElementDescription getUnitInfo() {
        return unitInfo;
    }

    public void setUnitInfo(ElementDescription unitInfo) {
        this.unitInfo = unitInfo;
    }

    public PerfSummaryType getRollupType() {
        return rollupType;
    }

    public void setRollupType(PerfSummaryType rollupType) {
        this.rollupType = rollupType;
    }
}
