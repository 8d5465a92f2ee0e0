/*
 * Keeps the stored state of transporter hosts in step with what the product observes, and finds
 * hosts by their identifying attributes. Each mutator takes a host object from the caller and
 * reattaches it through the resolver. It then changes the host's state info, its runtime info or
 * the host itself, saves that entity, and for some changes writes an info message tagged with the
 * host. Every mutator commits on its own, so a task may call setStatus, setProgress and
 * attachAlert in any order and finish with setState, which resets status and progress. Lookups run
 * read-only and return one host, a collection, or a list sorted by name.
 */
package com.company.product.services.transporter.transporterHost;

import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * State, runtime info and lookups of transporter hosts. Each change runs in its own new
 * transaction on the reattached host, so progress and state are visible to the web interface while
 * a long operation still runs. Any failure is rethrown as TransporterHostServiceException.
 */
@Service
public class TransporterHostService {

    /**
     * Of the Alerter beans, the one named AlerterTransporter is injected; it receives the change
     * messages and the alarm clearing done in setState.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * The resolver does every reattach, save and lookup here except the type change.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Used only by changeType, which changes the type by id without reattaching the host.
     */
    @Autowired
    private TransporterHostDao transporterHostDao;

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setProgress(TransporterHost th, Integer progress) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setProgress(progress);
            // Uses save, unlike the other mutators here, which call saveAndFlush.
            gr.save(th.getStateInfo());
        } catch (Throwable t) {
            // The wrapper keeps the Throwable as its cause, and since rollbackFor covers
            // Throwable, this call's own transaction is rolled back.
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Saving and logging happen only on a real change.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(TransporterHost th, StateInfo.STATUS status) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // Enum values are compared by identity, so setting the same status twice in a row
            // makes the second call do nothing: no save and no message.
            if (th.getStateInfo().getStatus() != status) {
                th.getStateInfo().setStatus(status);
                gr.saveAndFlush(th.getStateInfo());
                // Logged only after the flush succeeded; if the alerter call throws, the exception
                // leaves the method and the saved status is rolled back with it.
                alerter.l7info(Options.prefixedBy(th), "services.transporter.status.change", status);
            }
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setChangeStatus(TransporterHost th, StateInfo.CHANGE_STATUS changeStatus) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // Unlike setStatus, this saves even when the value is unchanged and writes no message.
            th.getStateInfo().setChangeStatus(changeStatus);
            gr.saveAndFlush(th.getStateInfo());
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Every state change resets status and progress. An OK state also commits the pending edits,
     * clears the alert and the change status, and dismisses the host's alarms: all of them, or only
     * those of the given event classes when some are given.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public TransporterHost setState(TransporterHost th, Stateful.STATE state, Class... clearedEvents) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // The reset comes before the OK check, so a failed state also leaves status NONE and
            // progress 0 instead of the values of the task that failed.
            th.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                // Dropping the alert means a later attachAlert stores its alert afresh rather than
                // overwriting the old one's texts.
                th.getStateInfo().setAlert(null).setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // Applying pending edits changes the host itself, which is why the host rather
                // than only its state info is saved below.
                th.applyEditChanges();
                // An empty varargs array, as from setState(th, state), selects the clear-all call.
                if (clearedEvents.length == 0) {
                    alerter.clearAlarmsForItem(th);
                } else {
                    alerter.clearAlarmsForItem(th, clearedEvents);
                }
            }
            // Both branches end here, so one flush writes the reset state and, on OK, the applied
            // edits.
            gr.saveAndFlush(th);
            // Key change1 is used for OK states and change2 for all others; the message is written
            // only once the save has gone through.
            alerter.l7info(Options.prefixedBy(th), state.isOk() ? "services.transporter.state.change1" : "services.transporter.state.change2", state);
            // Returns the reattached host so the caller can go on with the instance that holds the
            // new state.
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * The first alert is stored as given; later ones overwrite the stored alert's texts.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void attachAlert(TransporterHost th, Alert alert) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            StateInfo stateInfo = th.getStateInfo();
            // With no stored alert, the given object itself becomes the stored alert; a null
            // argument then just stores null.
            if (stateInfo.getAlert() == null) {
                stateInfo.setAlert(alert);
            } else {
                // Only title, description and error code are copied, so any other property of the
                // stored alert keeps its earlier value and the given object itself is not stored.
                stateInfo.getAlert()
                        .setTitle(alert.getTitle())
                        .setDescription(alert.getDescription())
                        .setErrorCode(alert.getErrorCode());
            }
            gr.saveAndFlush(stateInfo);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public TransporterHost setWasAutoPoweredOff(TransporterHost th, boolean wasAutoPoweredOff) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setWasAutoPoweredOff(wasAutoPoweredOff);
            gr.saveAndFlush(th.getStateInfo());
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setIsOutOfDate(TransporterHost th, boolean isOutOfDate) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // The flag lives on the host, not on its state info, so the host is the entity saved.
            th.setIsOutOfDate(isOutOfDate);
            gr.saveAndFlush(th);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Stores the key as the committed one, so it does not count as a pending edit.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateKey(TransporterHost th, @N String key) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getRuntimeInfo().setKey(key).setKeyPrevious(key);
            // Only runtime info is saved, since both key fields live there.
            gr.saveAndFlush(th.getRuntimeInfo());
            // The message names the host but not the key value.
            alerter.l7info(Options.prefixedBy(th), "services.transporter.key.updated");
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void changeType(TransporterHost th, TransporterHost.TYPE type) throws TransporterHostServiceException {
        try {
            // The type is changed by id without reattaching; the caller's object is updated
            // afterwards so it matches, and it stays unchanged if this call throws.
            transporterHostDao.changeType(th.getId(), type);
            th.setType(type);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.type.changed", type);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Stores what a successful probe of the transporter reported. The host passed in gets the same
     * values, so callers holding it see them too.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void update(TransporterHost th, String uuid, @N String biosUuid, String version, String fingerprint, DateTime notBefore, DateTime notAfter,
                       @N CapabilityInfo capabilityInfo, boolean journalServiceSupport) throws TransporterHostServiceException {
        try {
            TransporterHost attached = gr.reattach(th);
            // Fills the reattached host's runtime info first, then the caller's. When both hosts
            // share one runtime info object, the first pass sets it and the break below skips an
            // identical second pass; otherwise the second pass copies the same values into the
            // caller's runtime info.
            for (RuntimeInfo ri : Arrays.asList(attached.getRuntimeInfo(), th.getRuntimeInfo())) {
                ri.setUuid(uuid)
                        .setBiosUuid(biosUuid)
                        .setVersion(version)
                        .setFingerprint(fingerprint)
                        .setNotBefore(notBefore)
                        .setNotAfter(notAfter)
                        .setJournalServiceSupport(journalServiceSupport);
                // Without capability info, the capability flags and OS keep their stored values,
                // while uuid, BIOS uuid, version, fingerprint, dates and journal support are still
                // overwritten.
                if (capabilityInfo != null) {
                    ri.setDirectConnectSupport(capabilityInfo.isDirectConnectSupport())
                            .setExecuteCommandSupport(capabilityInfo.isExecuteCommandSupport())
                            .setFreeBsd(capabilityInfo.isFreeBsd())
                            .setVmwarevSphereSupport(capabilityInfo.isVmwarevSphereSupport())
                            .setVmwarevSpherePre55Support(capabilityInfo.isVmwarevSpherePre55Support())
                            .setMsHypervSupport(capabilityInfo.isMsHypervSupport())
                            .setNutanixSupport(capabilityInfo.isNutanixSupport())
                            .setAwsEc2Support(capabilityInfo.isAwsEc2Support())
                            .setRepositoryManagementSupport(capabilityInfo.isRepositoryManagementSupport())
                            .setCifsShareSupport(capabilityInfo.isCifsShareSupport())
                            .setNfsShareSupport(capabilityInfo.isNfsShareSupport())
                            .setRepositoryEncryptionSupport(capabilityInfo.isRepositoryEncryptionSupport())
                            .setAwsS3Support(capabilityInfo.isAwsS3Support())
                            .setHpeStoreOnceCatalystSupport(capabilityInfo.isHpeStoreOnceCatalystSupport())
                            .setWindowsGuestsRecoverySupport(capabilityInfo.isWindowsGuestsRecoverySupport())
                            .setLinuxGuestsRecoverySupport(capabilityInfo.isLinuxGuestsRecoverySupport())
                            .setFlashVmBootSupport(capabilityInfo.isFlashVmBootSupport())
                            .setSaaSRepositorySupport(capabilityInfo.isSaaSRepositorySupport())
                            .setOlrSupport(capabilityInfo.isOlrSupport())
                            .setAzureBlobSupport(capabilityInfo.isAzureBlobSupport());
                    // An empty or null OS from the probe leaves the stored OS in place rather than
                    // blanking it.
                    if (!StringUtils.isEmpty(capabilityInfo.getOs())) {
                        ri.setOs(capabilityInfo.getOs());
                    }
                }
                if (ri == th.getRuntimeInfo()) {
                    break;
                }
            }
            // Only the reattached runtime info is saved; when the caller's runtime info is a
            // separate object, its changes stay in memory.
            gr.saveAndFlush(attached.getRuntimeInfo());
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Runtime info is valid once a probe has stored the transporter's identity and version.
     */
    public boolean isValidRuntimeInfo(@N RuntimeInfo runtimeInfo) {
        // Needs no transaction or database access: for example, a runtime info with a uuid but an
        // empty version counts as invalid, and so does null.
        return runtimeInfo != null && !StringUtils.isEmpty(runtimeInfo.getUuid()) && !StringUtils.isEmpty(runtimeInfo.getVersion());
    }

    @N
    @Transactional(readOnly = true)
    public TransporterHost getLocal() throws TransporterHostServiceException {
        try {
            // Matches the host whose local attribute is true; no join restriction is needed.
            return gr.getSingleByAttribute(TransporterHost.class, null, "local", true);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @N
    @Transactional(readOnly = true)
    public TransporterHost getByUuid(String uuid) throws TransporterHostServiceException {
        try {
            // The alias on runtimeInfo lets the query match the nested path runtimeInfo.uuid.
            return gr.getSingleByAttribute(TransporterHost.class, Restriction.withAlias("runtimeInfo"), "runtimeInfo.uuid", uuid);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @N
    @Transactional(readOnly = true)
    public TransporterHost getByHostAndPort(String host, Integer port) throws TransporterHostServiceException {
        try {
            // Both host and port must match; the host column is named through the entity's field
            // constant.
            return gr.getSingleByAttribute(TransporterHost.class, null, TransporterHost.HOST_FIELD, host, "port", port);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @N
    @Transactional(readOnly = true)
    public TransporterHost getVmAgentByHost(String host) throws TransporterHostServiceException {
        try {
            // Limited to type VMAGENT, so a host of another type at the same address is not
            // returned.
            return gr.getSingleByAttribute(TransporterHost.class, null, TransporterHost.TYPE_FIELD, TransporterHost.TYPE.VMAGENT,
                    TransporterHost.HOST_FIELD, host);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Hosts whose creation and deployment are done, sorted by name.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getDeployedTransporters() throws TransporterHostServiceException {
        try {
            // The removeIf below changes this list in place, so the resolver has to return a
            // modifiable list.
            List<TransporterHost> all = gr.getAllSortedByName(TransporterHost.class);
            // A host is kept only when its change status reports neither a pending create nor a
            // pending deploy; removing in place keeps the name order of the rest.
            all.removeIf(th -> th.getStateInfo().getChangeStatus().createIsPending() || th.getStateInfo().getChangeStatus().deployIsPending());
            return all;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Collection<TransporterHost> getDeployingTransporters() throws TransporterHostServiceException {
        try {
            // Matches the single value DEPLOY_PENDING exactly, through the stateInfo alias, rather
            // than using the deployIsPending test of the list above.
            return gr.getMultipleByAttribute(TransporterHost.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.changeStatus", StateInfo.CHANGE_STATUS.DEPLOY_PENDING);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Collection<TransporterHost> getTransportersByLoggingLevel(TransporterHost.LOGGING_LEVEL loggingLevel) throws TransporterHostServiceException {
        try {
            // Plain equality on the logging level column, with no ordering.
            return gr.getMultipleByAttribute(TransporterHost.class, null, TransporterHost.LOGGING_LEVEL_FIELD, loggingLevel);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }
}
