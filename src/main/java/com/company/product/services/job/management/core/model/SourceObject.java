/*
 * Defines the contract for one source object of a job: its parent container, position,
 * credentials, target placement values with matching current copies, component mappings and a flag
 * word. Default methods build behaviour from those accessors. applyEditChanges copies each edited
 * target value into its current counterpart, and hasEditChanges compares the pairs. hasFlag tests
 * bits of getFlags, and two helpers index component mappings by source vid or by identifier. The
 * realtime protection accessors default to no-ops, so implementations override only the ones they
 * store.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.utils.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface SourceObject extends Identifiable, HasSourceVid {

    /**
     * Bit mask for hasFlag and setFlag. The value 1 occupies the lowest bit of the flag word.
     */
    long FORCE_INITIAL_RUN_IF_NO_TARGET = 1;

    SourceContainer getParentContainer();

    Job getJob();

    JobObjectRuntimeInfo getJobObjectRuntimeInfo();

    List<? extends SourceObject> getChildren();

    SourceObject setParentContainer(SourceContainer sourceContainer);

    Integer getPosition();

    SourceObject setPosition(Integer position);

    SourceObject setSourceVid(String propertySourceVid);

    String getSavepointVid();

    SourceObject setSavepointVid(String savepointVid);

    String getCredentialVid();

    SourceObject setCredentialVid(String credentialVid);

    String getExchangeLogTruncationCredentialVid();

    SourceObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid);

    String getSqlLogTruncationCredentialVid();

    SourceObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid);

    String getFileIndexingCredentialVid();

    SourceObject setFileIndexingCredentialVid(String credentialVid);

    String getTargetVid();

    SourceObject setTargetVid(String targetVid);

    String getTargetLuVid();

    SourceObject setTargetLuVid(String luVid);

    String getTargetLuCurrentVid();

    SourceObject setTargetLuCurrentVid(String luCurrentVid);

    String getTargetStorageVid();

    SourceObject setTargetStorageVid(String targetStorageVid);

    String getTargetVmFolderVid();

    SourceObject setTargetVmFolderVid(String targetVmFolderVid);

    String getTargetVmFolderCurrentVid();

    SourceObject setTargetVmFolderCurrentVid(String targetVmFolderVid);

    String getTargetName();

    SourceObject setTargetName(String targetName);

    String getTargetStoragePath();

    SourceObject setTargetStoragePath(String targetStorageVid);

    String getTargetStorageCurrentPath();

    SourceObject setTargetStorageCurrentPath(String targetStorageVid);

    String getTargetStorageCurrentVid();

    SourceObject setTargetStorageCurrentVid(String targetStorageVid);

    String getTargetCurrentName();

    SourceObject setTargetCurrentName(String targetName);

    List<? extends ComponentMapping> getComponentMappings();

    SourceObject setComponentMappings(List<? extends ComponentMapping> componentMappings);

    SourceObject updateComponentMappings(List<? extends ComponentMapping> componentMappings);

    String getTargetInstanceType();

    SourceObject setTargetInstanceType(String targetInstanceType);

    Boolean getLaunchIntoEc2Classic();

    SourceObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic);

    byte[] getCustomState();

    SourceObject setCustomState(byte[] customState);

    byte[] getVerificationCustomState();

    SourceObject setVerificationCustomState(byte[] verificationCustomState);

    Long getFlags();

    SourceObject setFlags(Long flags);

    void setFlag(long flag, boolean value);

    Boolean getAppAwareEnabled();

    SourceObject setAppAwareEnabled(Boolean appAwareEnabled);

    Boolean getReipEnabled();

    SourceObject setReipEnabled(Boolean reipEnabled);

    boolean getExchangeLogTruncationEnabled();

    SourceObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled);

    boolean getSqlLogTruncationEnabled();

    SourceObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled);

    String getReipCredentialVid();

    SourceObject setReipCredentialVid(String reipCredentialVid);

    String getTargetVpcVid();

    SourceObject setTargetVpcVid(String vpcVid);

    String getTargetKeyPairVid();

    SourceObject setTargetKeyPairVid(String keyPairVid);

    String getTargetInstanceAccessType();

    SourceObject setTargetInstanceAccessType(String targetInstanceAccessType);

    String getIsolatedNetworkIdentifier();

    SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier);

    DateTime getRemoveBoDatetime();

    SourceObject setRemoveBoDatetime(DateTime removeBoDatetime);

    /**
     * The realtime accessors below default to returning null and ignoring the argument. An
     * implementation must override both the getter and the setter to keep a value.
     */
    default RealtimeRecoveryPoint getSelectedRealtimeRecoveryPoint() {
        return null;
    }

    default SourceObject setSelectedRealtimeRecoveryPoint(RealtimeRecoveryPoint realtimeRecoveryPoint) {
        return this;
    }

    default String getRealtimeSessionId() {
        return null;
    }

    default SourceObject setRealtimeSessionId(String realtimeSessionId) {
        return this;
    }

    default Integer getRpo() {
        return null;
    }

    default SourceObject setRpo(Integer rpo) {
        return this;
    }

    default Long getJournalSize() {
        return null;
    }

    default SourceObject setJournalSize(Long journalSize) {
        return this;
    }

    /**
     * Defaults to FALSE rather than null, so callers can unbox it without a null check when it is
     * not overridden.
     */
    default Boolean getDataConsistencyCheckEnabled() {
        return Boolean.FALSE;
    }

    default SourceObject setDataConsistencyCheckEnabled(Boolean dataConsistencyCheckEnabled) {
        return this;
    }

    void addNewComponentMapping(String sourceVid,
                                ComponentMapping.MAPPING_TYPE type,
                                String targetVid,
                                String target,
                                String identifier);

    void addNewNicComponentMappingFromExistingComponent(String sourceVid,
                                                        ComponentMapping existingComponentMapping);

    /**
     * True whenever getTargetVid is non-null, including for an empty string.
     */
    default boolean hasTarget() {
        return getTargetVid() != null;
    }

    /**
     * Each copy reads only the edited value and writes only its current counterpart, so the five
     * copies are independent of their order. Component mappings are then updated one by one
     * through their own applyEditChanges.
     */
    default void applyEditChanges() {
        setTargetStorageCurrentVid(getTargetStorageVid());
        setTargetStorageCurrentPath(getTargetStoragePath());
        setTargetLuCurrentVid(getTargetLuVid());
        setTargetCurrentName(getTargetName());
        setTargetVmFolderCurrentVid(getTargetVmFolderVid());
        for (ComponentMapping cm : getComponentMappings()) {
            cm.applyEditChanges();
        }
    }

    /**
     * Returns at the first differing pair. Only storage path, name and VM folder vid are compared,
     * then each component mapping; storage vid and LU vid are not checked here. A null mapping
     * list counts as no change.
     */
    default boolean hasEditChanges() {
        if (!ObjectUtils.safeEquals(getTargetStoragePath(), getTargetStorageCurrentPath())) {
            return true;
        }
        if (!ObjectUtils.safeEquals(getTargetName(), getTargetCurrentName())) {
            return true;
        }
        if (!ObjectUtils.safeEquals(getTargetVmFolderVid(), getTargetVmFolderCurrentVid())) {
            return true;
        }
        final List<? extends ComponentMapping> componentMappings = getComponentMappings();
        if (componentMappings != null) {
            for (ComponentMapping cm : getComponentMappings()) {
                if (cm.hasEditChanges()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every bit of the mask must be set. With flags 5 (binary 101): flag 1 gives 1 == 1, so true;
     * flag 2 gives 0, so false; flag 3 gives 1, not 3, so false.
     */
    default boolean hasFlag(long flag) {
        return (getFlags() & flag) == flag;
    }

    /**
     * An empty list yields Collections.emptyMap. Otherwise a new HashMap sized to the list is
     * filled in list order, so when two mappings share a source vid the later one replaces the
     * earlier.
     */
    default Map<String, ComponentMapping> getComponentVidToMapping() {
        final List<? extends ComponentMapping> componentMappings = getComponentMappings();

        if (componentMappings.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ComponentMapping> mappings = new HashMap<>(componentMappings.size());
        for (ComponentMapping cm : componentMappings) {
            mappings.put(cm.getSourceVid(), cm);
        }

        return mappings;
    }

    /**
     * Built the same way but keyed by getSourceIdentifier, with the same last-wins rule for
     * duplicate keys.
     */
    default Map<String, ComponentMapping> getComponentIdentifierToMapping() {
        final List<? extends ComponentMapping> componentMappings = getComponentMappings();

        if (componentMappings.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ComponentMapping> mappings = new HashMap<>(componentMappings.size());
        for (ComponentMapping cm : componentMappings) {
            mappings.put(cm.getSourceIdentifier(), cm);
        }

        return mappings;
    }

    /**
     * Reference comparison comes first, which also makes two nulls count as the same parent. If
     * only one side is null the result is false; otherwise two distinct instances match when their
     * ids are equal.
     */
    default boolean isSameParent(SourceContainer sourceContainer) {
        if(getParentContainer() == sourceContainer) {
            return true;
        }

        if(getParentContainer() == null || sourceContainer == null) {
            return false;
        }

        return getParentContainer().getId().equals(sourceContainer.getId());
    }
}
