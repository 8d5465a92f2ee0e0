/*
 * Keeps stored backup objects and their savepoints in step with what repository plugins and tape
 * cartridges report, and answers lookups, counts and size queries about them. Most data access
 * goes through the resolver gr, and most public methods wrap failures in
 * BackupObjectServiceException. createOrUpdate and createOrUpdateTapeBackup merge a plugin object
 * into the stored entity, matching savepoints by UUID and letting the
 * SavepointProcessingIntegration for the hypervisor type build them. Maintenance methods adjust
 * check and removal states and the counters kept in the object's stats, and
 * validateSavepointRemoval guards deletions. Writes often run in new transactions and reattach
 * detached entities before reading their associations.
 */
package com.company.product.services.backup.object;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.call.GetBackupSizeResponse;
import com.company.product.services.backup.object.call.UpdateSavepointStateResponse;
import com.company.product.services.backup.object.dto.BackupSizeInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.model.BackupObjectVmInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.dto.ConsumedSavepointInfo;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackupObjectService {
    /**
     * Main log channel for create, update and maintenance messages about backup objects and
     * savepoints.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Separate channel that records discovery of objects, savepoints and tape parts, keyed by
     * their UUIDs.
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Generic resolver used for nearly every lookup, count, save, remove and reattach in this
     * service.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private JobService jobService;

    @Autowired
    private BackupObjectDao backupObjectDao;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private BackupService backupService;

    /**
     * Removes every backup object of the repository one by one and returns them. Because rollback
     * covers any Throwable, a failure on one object rolls back the removals already made in this
     * transaction.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public List<BackupObject> removeBy(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<BackupObject> list = gr.getMultipleByAttribute(BackupObject.class, null, "repository", br);
            List<BackupObject> deletedList = new ArrayList<>();
            for (BackupObject bo : list) {
                gr.remove(bo);
                deletedList.add(bo);
            }
            return deletedList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Runs in its own transaction and flushes at once, so the delete reaches the database, and any
     * constraint error surfaces, before this call returns.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void remove(BackupObject bo) throws BackupObjectServiceException {
        try {
            gr.removeAndFlush(bo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public BackupObject getByBoUuidAndBrUuid(String boUuid, String brUuid) throws BackupObjectServiceException {
        try {
            // The repository association is aliased so the nested "repository.uuid" attribute can
            // be matched by the repository's UUID string rather than by the entity.
            return gr.getSingleByAttribute(BackupObject.class,
                    Restriction.withAlias("repository"),
                    "uuid", boUuid, "repository.uuid", brUuid);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public BackupObject getBoByUuidAndRepository(String boUuid, BackupRepository br) throws BackupObjectServiceException {
        try {
            return gr.getSingleByAttribute(BackupObject.class,
                    null,
                    "uuid", boUuid, "repository", br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Shortcut for the unfiltered listing that includes self-backup objects.
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getByRepository(BackupRepository br) throws BackupObjectServiceException {
        return getByRepository(br, null, false);
    }

    @Transactional(readOnly = true)
    public List<BackupObject> getByRepositoryAndHvType(BackupRepository br, HvType hvType) throws BackupObjectServiceException {
        try {
            return gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br, "hvType", hvType);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Map<HvType, Long> getPerHypervisorCount(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Each row is a pair of hypervisor type and object count for this repository; types
            // with no objects get no entry in the map.
            List<Object[]> result = gr.getInstanceCountByCategory(BackupObject.class, null, "hvType", "repository", br);
            Map<HvType, Long> resultingMap = new HashMap<>(result.size());
            for (Object[] item : result) {
                resultingMap.put((HvType) item[0], (Long) item[1]);
            }
            return resultingMap;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Long> getIdsByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<Long> list = backupObjectDao.getBackupObjectIds(br);
            // A null or empty DAO result becomes Collections.emptyList(), which is immutable, so
            // callers must not add to the returned list.
            if (list == null || list.isEmpty()) {
                return Collections.emptyList();
            } else {
                return list;
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<String> getVidsByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Objects are sorted by name, case-insensitively, before their vids are built, so the
            // vid list follows that order.
            List<BackupObject> list = gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI,
                    "repository", br);
            return InventoryTypeService.toVid(list);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public long getCountByHvType(HvType hvType) throws BackupObjectServiceException {
        try {
            return backupObjectDao.getCountByHvType(hvType);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public long getCountByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            return gr.getInstanceCount(BackupObject.class, null, "repository", br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<BackupObject> getByRepository(BackupRepository br, @N String filter, boolean isSkipSelfBackup) throws BackupObjectServiceException {
        try {
            // Four cases: with a filter, names are matched partially; without one, all objects are
            // returned sorted by name. Skipping self-backups restricts sourceType to
            // ALL_EXCEPT_SELF_BACKUP in both.
            if (isSkipSelfBackup) {
                List<BackupObject.SOURCE_TYPE> sourceTypes = BackupObject.SOURCE_TYPE.ALL_EXCEPT_SELF_BACKUP;
                return filter != null ?
                        gr.searchByPartialName(BackupObject.class, filter, "repository",
                                br, "sourceType", sourceTypes) :
                        gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI,
                                "repository", br, "sourceType", sourceTypes);
            } else {
                return filter != null ?
                        gr.searchByPartialName(BackupObject.class, filter, "repository", br) :
                        gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI,
                                "repository", br);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Streams the repository's objects to the callback in name order instead of building a list.
     */
    public void getByRepository(BackupRepository backupRepository,
                                IteratorCallback<BackupObject> callback) throws BackupObjectServiceException {
        try {
            gr.iterateMultipleByAttribute(BackupObject.class, callback,
                    Restriction.NAME_ASC_CI, "repository", backupRepository);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Set<TransporterHost> getTransporter(BackupObject bo) throws BackupObjectServiceException {
        try {
            // Objects held in a repository are served by that repository's transporter. Objects
            // without a repository are tape-held, so the transporters come from the tape devices
            // instead.
            BackupRepository br = gr.reattach(bo).getRepository();
            Set<TransporterHost> transporterHosts = new HashSet<>(0);
            if (br != null) {
                transporterHosts.add(br.getTransporterHost());
            } else {
                bo = gr.reattach(bo);
                // Only tape backups of the latest savepoint count; a cartridge not loaded in any
                // device is skipped and adds no host.
                bo.getLastSavepoint().getTapeBackups().forEach(tapeBackup -> {
                    TapeCartridge tapeCartridge = tapeBackup.getTapeCartridge();
                    if (tapeCartridge.getDevice() != null) {
                        transporterHosts.add(tapeCartridge.getDevice().getAssignedTransporter());
                    }
                });
            }
            return transporterHosts;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public String getStorageVid(BackupObject bo) throws BackupObjectServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            // Repository-held objects report the repository vid; tape-held ones report the vid of
            // the last cartridge that holds them.
            if (bo.getRepository() != null) {
                return InventoryTypeService.toVid(backupObject.getRepository());
            } else {
                return InventoryTypeService.toVid(tapeCartridgeService.getLastCartridgeByBo(backupObject));
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isDisabledByParent(BackupObject bo) throws BackupObjectServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            BackupRepository br = backupObject.getRepository();
            // Tape-held objects have no parent repository and are never disabled by it.
            if (br == null) {
                return false;
            }
            // Disabled when the object itself is not accessible or its repository is not licensed.
            return !backupObject.isAccessible() || !br.getStateInfo().getLicensed();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public CreateOrUpdateBackupObjectResponse createOrUpdate(BackupRepository br, AbstractPluginBackupObject pbo,
                                                             boolean disableConsumed) throws BackupObjectServiceException {
        // The lookup runs before the try, so an error here is neither logged as a create failure
        // nor wrapped.
        BackupObject bo = getBoByUuid(br, pbo.getUuid());
        try {
            List<Savepoint> notFoundSavepoints = new ArrayList<>();
            if (bo == null) {
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start1");
                alerterBackupLifecycle.l7info("services.bo.lifecycle.discover", pbo.getUuid(), pbo.getName());
                // A new entity copies the child flag; only a parent keeps the list of child object
                // UUIDs.
                bo = new BackupObject().setIsChild(pbo.getIsChild());
                if (!bo.isChild()) {
                    bo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
                }
            } else {
                alerter.l7info(Options.prefixedBy(bo), "services.bo.create.start2");
            }
            alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start3", pbo.getUuid());
            // Existing stats are reused, and consumed is always overwritten with the plugin's
            // total for the object.
            BackupObjectStats stats = bo.getStats() == null ?
                    new BackupObjectStats() :
                    bo.getStats();
            stats.setConsumed(pbo.getConsumedSize());

            BackupObjectVmInfo vmInfo = bo.getVmInfo() == null ?
                    new BackupObjectVmInfo() :
                    bo.getVmInfo();
            // A new state info starts with no alert, progress 0 and status NONE.
            BackupObjectStateInfo stateInfo = bo.getStateInfo() == null ?
                    new BackupObjectStateInfo().setAlert(null).setProgress(0).setStatus(BackupObjectStateInfo.STATUS.NONE) :
                    bo.getStateInfo();
            bo.setStats(stats).setVmInfo(vmInfo).setStateInfo(stateInfo);
            // Reporting an object again resets its condition to NORMAL, even if it was marked
            // otherwise before.
            bo.setUuid(pbo.getUuid()).setHvType(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType()).setCondition(Hierarchical.CONDITION.NORMAL);

            // A plugin that gives no source type is treated as a plain VM backup.
            AbstractPluginBackupObject.SOURCE_TYPE sourceType = pbo.getSourceType();
            if (Objects.isNull(sourceType)) {
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            }
            bo.setSourceType(toBackupSourceType(sourceType));

            bo.setRepository(br);
            if (bo.getSavepoints() == null) {
                bo.setSavepoints(new ArrayList<>(5));
            }
            List<? extends AbstractPluginSavepoint> pboSavepoints = pbo.getSavepoints();
            // LinkedHashMap keeps the plugin's order, and a repeated UUID keeps its first entry: a
            // report of A, B, A holds only A and B.
            Map<String, AbstractPluginSavepoint> pluginSavepointsMap = new LinkedHashMap<>(pboSavepoints.size());
            for (AbstractPluginSavepoint ps : pboSavepoints) {
                if (pluginSavepointsMap.containsKey(ps.getUuid())) {
                    continue;
                }
                pluginSavepointsMap.put(ps.getUuid(), ps);
            }

            // Walks the stored savepoints against the plugin report; matched ones are updated and
            // taken out of the map, so the map ends up holding only savepoints that are new.
            for (Savepoint sp : bo.getSavepoints()) {
                AbstractPluginSavepoint psp = pluginSavepointsMap.get(sp.getUuid());
                if (psp == null) {
                    // A savepoint already marked for removal and no longer reported is handed back
                    // in notFoundSavepoints instead of being flagged.
                    if (sp.getRemovalState() == Savepoint.REMOVAL_STATE.REMOVED) {
                        alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing2",
                                sp.getName(), sp.getId(), sp.getUuid());
                        notFoundSavepoints.add(sp);
                        continue;
                    }
                    // Only the first miss sets NOT_FOUND and its check time; a savepoint already
                    // not found is left as is on later runs.
                    if (!sp.isNotFound()) {
                        alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing",
                                sp.getName(), sp.getId(), sp.getUuid());
                        sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND);
                        sp.setChecked(DatetimeUtils.getCurrentDatetime());
                        gr.save(sp);
                    }
                    continue;
                }
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.sp.update",
                        sp.getName(), sp.getId(), sp.getUuid());
                pluginSavepointsMap.remove(psp.getUuid());
                updateSavepoint(pbo, bo, sp, psp, disableConsumed);
            }
            // Process new savepoint
            for (AbstractPluginSavepoint psp : pluginSavepointsMap.values()) {
                Savepoint sp = createSavepoint(bo, psp);
                // New savepoints are matched by creation time, not UUID, against the object's
                // list; a match means another call already added it, so it is only logged.
                if (bo.getSavepoints().stream().noneMatch(s -> s.getCreated().equals(sp.getCreated()))) {
                    // check the savepoint has already been added by another thread
                    bo.getSavepoints().add(sp);
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added",
                            sp.getName(), sp.getUuid());
                    alerterBackupLifecycle.l7info("services.bo.sp.lifecycle.discover", sp.getUuid(), bo.getUuid());
                } else {
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added.other.thread",
                            sp.getName(), sp.getUuid());
                }
            }

            // Runs after the savepoint list is settled, so the job info is read from the current
            // latest savepoint.
            updateJobNameAndJobUuidInternal(bo);

            bo.setUpdated(pbo.getLastUpdated());

            if (BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(bo.getSourceType())) {
                bo.setName(Lang.get("selfbackup.bo.title"));
            } else {
                //only look for the plugin if it is not a self-backup object
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                // A name is set when none exists yet or when the integration asks to follow the
                // latest savepoint name; with no savepoint the object's UUID is used.
                if (Objects.isNull(bo.getName()) || integration.useLatestSavepointNameAsBackupObjectName()) {
                    Savepoint sp = bo.getLastSavepoint();
                    bo.setName(sp != null ? sp.getName() : pbo.getUuid());
                }
            }

            // The not-found counter is recounted from the whole list, covering savepoints flagged
            // above and those reverted in updateSavepoint; the corrupted counter is not touched
            // here.
            int totalNotFoundSp = (int) bo.getSavepoints().stream().filter(Savepoint::isNotFound).count();
            bo.getStats().setNotFound(totalNotFoundSp);

            gr.save(bo);

            return new CreateOrUpdateBackupObjectResponse(bo, notFoundSavepoints);
        } catch (Throwable t) {
            alerter.l7error(CustomOptions.prefixedBy(pbo), "services.bo.create.failed",
                    Utils.getDescription(t));
            throw new BackupObjectServiceException(t);
        } finally {
            // This log runs after both the normal return and the failure path.
            alerter.l7info(Options.prefixedBy(bo), "services.bo.create.succeeded");
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public CreateOrUpdateBackupObjectResponse createOrUpdateTapeBackup(TapeCartridge cartridge,
                                                                       AbstractPluginBackupObject pbo) throws BackupObjectServiceException {
        // Tape-held objects are looked up by UUID among objects that have no repository.
        BackupObject bo = getBoByUuid(pbo.getUuid());
        try {
            if (bo == null) {
                alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.start1");
                alerterBackupLifecycle.l7info("services.tape.bo.lifecycle.discover", pbo.getUuid(), pbo.getName());

                bo = new BackupObject().setIsChild(pbo.getIsChild());
                if (!bo.isChild()) {
                    bo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
                }
            } else {
                alerter.l7info(Options.prefixedBy(cartridge, bo), "services.bo.create.start2");
            }
            alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.start3", pbo.getUuid());
            BackupObjectStats stats = bo.getStats() == null ?
                    new BackupObjectStats() :
                    bo.getStats();
            stats.setConsumed(pbo.getConsumedSize());

            BackupObjectVmInfo vmInfo = bo.getVmInfo() == null ?
                    new BackupObjectVmInfo() :
                    bo.getVmInfo();
            BackupObjectStateInfo stateInfo = bo.getStateInfo() == null ?
                    new BackupObjectStateInfo().setAlert(null).setProgress(0).setStatus(BackupObjectStateInfo.STATUS.NONE) :
                    bo.getStateInfo();
            bo.setStats(stats).setVmInfo(vmInfo).setStateInfo(stateInfo);
            bo.setUuid(pbo.getUuid()).setHvType(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType()).setCondition(Hierarchical.CONDITION.NORMAL);

            AbstractPluginBackupObject.SOURCE_TYPE sourceType = pbo.getSourceType();
            if (Objects.isNull(sourceType)) {
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            }
            bo.setSourceType(toBackupSourceType(sourceType));

            if (bo.getSavepoints() == null) {
                bo.setSavepoints(new ArrayList<>(5));
            }
            List<? extends AbstractPluginSavepoint> pboSavepoints = pbo.getSavepoints();
            Map<String, AbstractPluginSavepoint> pluginSavepointsMap = new LinkedHashMap<>(pboSavepoints.size());
            for (AbstractPluginSavepoint ps : pboSavepoints) {
                // Keyed by tape backup UUID, not savepoint UUID, so several parts of one savepoint
                // are each processed; a repeated part UUID keeps only its last entry.
                pluginSavepointsMap.put(ps.getTapeBackupUuid(), ps);
            }

            // process savepoint data
            for (AbstractPluginSavepoint psp : pluginSavepointsMap.values()) {
                // The savepoint itself is matched by UUID. When two parts of a new savepoint
                // arrive together, the first creates it and adds it to the list, so the second
                // takes the update path.
                Savepoint existedSp = bo.getSavepoints().stream().filter(savepoint -> savepoint.getUuid().equals(psp.getUuid())).findFirst().orElse(null);
                if (existedSp != null) {
                    updateTapeSavepoint(cartridge, bo, existedSp, psp);
                } else {
                    Savepoint newSp = createTapeSavepoint(cartridge, bo, psp);
                    bo.getSavepoints().add(newSp);
                    // Builds a log suffix listing disk and nic names, which are appended without
                    // separators.
                    StringBuilder logBuilder = new StringBuilder(", disks=[");
                    if (newSp.getVirtualDisks() != null) {
                        newSp.getVirtualDisks().forEach(disk -> logBuilder.append(disk.getName()));
                    }
                    logBuilder.append("]");
                    logBuilder.append(", nics=[");
                    if (newSp.getVirtualNics() != null) {
                        newSp.getVirtualNics().forEach(nic -> logBuilder.append(nic.getName()));
                    }
                    logBuilder.append("]");

                    alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.tape.sp.added",
                            psp.getName(), psp.getUuid(), logBuilder);
                    // A new savepoint carries exactly one part, set by createTapeSavepoint, so
                    // this logs once.
                    newSp.getTapeBackups().forEach(
                            tapeBackup -> {
                                alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.tape.sp.partial.added",
                                        psp.getName(), psp.getUuid(),
                                        psp.getInternalSavepointIdentifier());
                            });
                    alerterBackupLifecycle.l7info("services.tape.bo.sp.lifecycle.discover", newSp.getUuid(), bo.getUuid());
                }
            }

            updateJobNameAndJobUuidInternal(bo);

            bo.setUpdated(pbo.getLastUpdated());

            if (BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(bo.getSourceType())) {
                bo.setName(Lang.get("selfbackup.bo.title"));
            } else {
                //only look for the plugin if it is not a self-backup object
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                if (Objects.isNull(bo.getName()) || integration.useLatestSavepointNameAsBackupObjectName()) {
                    Savepoint sp = bo.getLastSavepoint();
                    bo.setName(sp != null ? sp.getName() : pbo.getUuid());
                }
            }

            int totalNotFoundSp = (int) bo.getSavepoints().stream().filter(Savepoint::isNotFound).count();
            bo.getStats().setNotFound(totalNotFoundSp);

            gr.save(bo);

            // Tape merges never flag missing savepoints, so the not-found list in the response is
            // always empty.
            return new CreateOrUpdateBackupObjectResponse(bo, Collections.emptyList());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(cartridge), "services.bo.create.failed",
                    Utils.getDescription(t));
            throw new BackupObjectServiceException(t);
        } finally {
            alerter.l7info(Options.prefixedBy(cartridge, bo), "services.bo.create.succeeded");
        }
    }

    /**
     * The integration builds the savepoint for the cartridge, and its part list is then replaced
     * by one new part linking it to that cartridge.
     */
    private Savepoint createTapeSavepoint(TapeCartridge cartridge, BackupObject bo, AbstractPluginSavepoint psp) {
        SavepointProcessingIntegration integration =
                integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
        Savepoint sp = integration.wrapTapeSavepoint(cartridge, psp);
        List<TapeBackup> tapeBackups = new ArrayList<>(1);
        tapeBackups.add(createTapeSavepointPart(cartridge, bo, sp, psp));
        sp.setTapeBackups(tapeBackups);
        return sp;
    }

    /**
     * Builds an unsaved part carrying the plugin's internal identifier, last flag and sizes.
     */
    private TapeBackup createTapeSavepointPart(TapeCartridge cartridge, BackupObject bo, Savepoint sp,
                                               AbstractPluginSavepoint psp) {
        alerterBackupLifecycle.l7info("services.tape.bo.sp.part.lifecycle.discover", psp.getTapeBackupUuid(), bo.getUuid());
        return new TapeBackup()
                .setTapeCartridge(cartridge)
                .setSavepoint(sp)
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setLast(psp.getLast())
                .setConsumedSize(psp.getConsumedSize())
                .setUncompressedSize(psp.getUncompressedSize());
    }

    private void updateTapeSavepoint(TapeCartridge cartridge, BackupObject bo, Savepoint sp,
                                     AbstractPluginSavepoint psp) {
        alerter.l7info(Options.prefixedBy(cartridge, bo, sp), "services.bo.sp.update",
                sp.getName(), sp.getId(), sp.getUuid());

        // A part of UNKNOWN type leaves the savepoint's type, previous UUID, internal identifier
        // and consumed size as they are.
        if (psp.getType() != RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN) {
            sp.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()));
            sp.setPreviousUuid(psp.getPreviousSavepointUuid());
            sp.setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier());
            sp.setConsumed(psp.getConsumedSize());
        }

        // With no disks reported, only NAS objects get an integration update. Otherwise the disks
        // and nics of a freshly wrapped savepoint are moved onto the stored one and saved one by
        // one.
        if (psp.getVirtualDisks() == null || psp.getVirtualDisks().size() <= 0) {
            if (bo.getHvType() == HvType.NAS) {
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                integration.updateSavepoint(sp, psp);
            }
        } else {
            SavepointProcessingIntegration integration =
                    integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
            Savepoint tempSp = integration.wrapTapeSavepoint(cartridge, psp);
            tempSp.getVirtualDisks().forEach(disk -> {
                disk.setSavepoint(sp);
                gr.saveAndFlush(disk);
            });
            tempSp.getVirtualNics().forEach(nic -> {
                nic.setSavepoint(sp);
                gr.saveAndFlush(nic);
            });
        }

        List<TapeBackup> tapeBackups = tapeBackupService.getListTapeBackup(cartridge, sp);
        // An existing part matches on cartridge UUID, savepoint, last flag (null matches only
        // null) and internal identifier. A stored part with an empty identifier matches whenever
        // the other three do, so a part stored without an identifier is updated rather than
        // duplicated.
        TapeBackup existedTapeBackup = tapeBackups.stream().filter(tapeBackup -> {
            boolean sameCartridge = tapeBackup.getTapeCartridge().getUuid().equals(cartridge.getUuid());
            boolean sameSp = tapeBackup.getSavepoint().equals(sp);
            boolean sameType = false;
            if (tapeBackup.getLast() == null) {
                sameType = psp.getLast() == null;
            } else {
                sameType = tapeBackup.getLast().equals(psp.getLast());
            }

            boolean sameInternalId = false;
            if (StringUtils.isEmpty(tapeBackup.getInternalSavepointIdentifier())) {
                if (sameCartridge && sameSp && sameType) {
                    sameInternalId = true;
                }
            } else {
                sameInternalId = tapeBackup.getInternalSavepointIdentifier().equals(psp.getInternalSavepointIdentifier());
            }

            return sameCartridge && sameSp && sameType && sameInternalId;
        }).findFirst().orElse(null);

        // With no matching part a new one is appended; a matching part gets the plugin's
        // identifier and sizes, and its check state returns to NEUTRAL.
        if (existedTapeBackup == null) {
            sp.getTapeBackups().add(createTapeSavepointPart(cartridge, bo, sp, psp));
            alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.tape.sp.partial.added",
                    psp.getName(), psp.getUuid(), psp.getInternalSavepointIdentifier());
        } else {
            alerter.l7info(Options.prefixedBy(cartridge, bo, sp), "services.bo.tape.sp.partial.update",
                    sp.getName(), sp.getId(), sp.getUuid(),
                    psp.getInternalSavepointIdentifier());
            existedTapeBackup.setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                    .setLast(psp.getLast())
                    .setConsumedSize(psp.getConsumedSize())
                    .setUncompressedSize(psp.getUncompressedSize())
                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
        }

        gr.save(sp);
    }

    private void updateSavepoint(AbstractPluginBackupObject pbo, BackupObject bo, Savepoint sp,
                                 AbstractPluginSavepoint psp, boolean disabledConsumed) {
        // With disabledConsumed, the size is only replaced by a positive plugin size or when none
        // is stored yet. For example, stored 500 and plugin 0 keeps 500, while stored null and
        // plugin null stays null. Without it the plugin value always wins.
        if (!disabledConsumed || psp.getConsumedSize() != null && psp.getConsumedSize() > 0 || sp.getConsumed() == null) {
            sp.setConsumed(psp.getConsumedSize());
        }
        // Metadata bytes are decoded as UTF-8; a null from the plugin clears the stored metadata.
        sp.setMetadata(
                psp.getSourceItemMetadata() == null ?
                        null :
                        new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8)
        );

        sp.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()));
        // When both creation times exist and differ in milliseconds, the plugin's time replaces
        // the stored one, with a warning.
        if (sp.getCreated() != null && psp.getCreated() != null && sp.getCreated().getMillis() != psp.getCreated().getMillis()) {
            alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.different.created.date",
                    sp.getUuid(), sp.getCreated(), psp.getCreated());
            sp.setCreated(psp.getCreated());
        }

        // The integration is chosen by the plugin object's hypervisor type, not by the stored
        // object's.
        HvType hvType = InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType();
        SavepointProcessingIntegration integration =
                integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
        sp.setStatistics(integration.getStatisticsFromJson(psp));
        integration.updateSavepoint(sp, psp);

        DateTime repositoryTime = backupRepositoryService.getRepositoryTime(bo.getRepository());
        // which is null or expired -> update
        boolean isAllowUpdateSavePointRetentionTime = !pbo.isIgnoreUpdateRetentionTime() && (
                sp.getImmutableExpired() == null || sp.isImmutableExpired(repositoryTime.getMillis())
        );
        if (isAllowUpdateSavePointRetentionTime) {
            sp.setImmutableExpired(psp.getRetainUntilDate());
        }

        // A savepoint the plugin reports again is taken out of NOT_FOUND.
        if (sp.isNotFound()) {
            // Revert the NOT_FOUND state
            alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.sp.update.revert.not.found.state",
                    sp.getName(), sp.getId(), sp.getUuid());
            sp.setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Savepoint addSavepoint(BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint)
            throws BackupObjectServiceException {
        try {
            // Reattached so its savepoint list and stats can be read and changed in this new
            // transaction.
            backupObject = gr.reattach(backupObject);
            Savepoint sp = createSavepoint(backupObject, pluginSavepoint);

            // Check the savepoint has already been added by another thread
            Savepoint finalSp = sp;
            Savepoint existingSp = backupObject.getSavepoints().stream()
                    .filter(s -> s.getCreated().equals(finalSp.getCreated()))
                    .findAny()
                    .orElse(null);
            if (existingSp == null) {
                BackupObjectStats backupObjectStats = backupObject.getStats();
                // Consumed grows by the new savepoint's size, with null counting as 0: stats 1000
                // and a savepoint of 200 give 1200. A savepoint already present leaves consumed
                // unchanged.
                long newConsumed = backupObjectStats.getConsumed() != null ?
                        backupObjectStats.getConsumed() :
                        0L;
                newConsumed += sp.getConsumed() != null ?
                        sp.getConsumed() :
                        0L;

                backupObject.getSavepoints().add(sp);
                backupObjectStats.setConsumed(newConsumed);

                alerter.l7info(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.added",
                        sp.getName(), sp.getUuid());
                alerterBackupLifecycle.l7info("services.bo.sp.lifecycle.discover", sp.getUuid(), sp.getName(), backupObject.getUuid());
            } else {
                alerter.l7info(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.added.other.thread",
                        sp.getName(), sp.getUuid());
                // The caller gets the savepoint already stored, not the freshly built one.
                sp = existingSp;
            }

            // A parent's child list is replaced by the UUIDs from this one savepoint, without
            // duplicates and in no set order.
            if (!backupObject.isChild()) {
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(backupObject.getHvType());

                List<String> savepointChildBackupObjectUuids =
                        integration.getChildBackupObjectUuidsFromPluginSavepoint(pluginSavepoint);
                Set<String> childBackupObjectUuids = new HashSet<>();
                if (savepointChildBackupObjectUuids != null) {
                    childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
                }
                backupObject.setChildBackupObjectUuids(new ArrayList(childBackupObjectUuids));
            }
            // The object always takes the name of the savepoint just added or found.
            backupObject.setName(sp.getName());
            gr.save(backupObject);
            return sp;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Savepoint addOrUpdateTapeSavepoint(TapeCartridge cartridge, BackupObject backupObject,
                                              AbstractPluginSavepoint pluginSavepoint)
            throws BackupObjectServiceException {
        try {
            backupObject = gr.reattach(backupObject);
            // The savepoint is found by owner id and creation time; null means this creation time
            // is new for the object.
            Savepoint sp = gr.getSingleByAttribute(Savepoint.class, null, "backupObjectSavepointId",
                    backupObject.getId(),
                    "created", pluginSavepoint.getCreated());

            // The part is built before the savepoint is known; a new savepoint is set on it again
            // once created.
            TapeBackup tapeBackup = new TapeBackup()
                    .setSavepoint(sp)
                    .setTapeCartridge(cartridge)
                    .setLast(pluginSavepoint.getLast())
                    .setConsumedSize(pluginSavepoint.getConsumedSize())
                    .setUncompressedSize(pluginSavepoint.getUncompressedSize());

            // if create one
            if (sp == null) {
                sp = wrapTapeSavepoint(cartridge, backupObject, pluginSavepoint);

                List<TapeBackup> savepointTapes = new ArrayList<>(1);
                tapeBackup.setSavepoint(sp);
                savepointTapes.add(tapeBackup);
                sp.setTapeBackups(savepointTapes);

                backupObject.getSavepoints().add(sp);
                backupObject.setName(sp.getName());
                gr.save(backupObject);
            } else {
                // For an existing savepoint only the type is refreshed, and the part is appended
                // without matching against the parts already there.
                sp.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, pluginSavepoint.getType()));
                sp.getTapeBackups().add(tapeBackup);
                gr.save(sp);
            }

            return sp;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * spUuids and states are parallel: states[i] applies to spUuids[i], so states must be at least
     * as long as spUuids.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public UpdateSavepointStateResponse updateSavepointState(BackupRepository br, String boUuid, String[] spUuids,
                                                             MaintenanceListener.STATE[] states) throws BackupObjectServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<Savepoint> removedSavepoints = new ArrayList<>();
            // Returns a response without an object when the object is unknown or belongs to
            // another repository.
            BackupObject backupObject = getBoByUuid(br, boUuid);
            if (backupObject == null) {
                alerter.l7warn("services.bo.sp.state.update1", boUuid);
                return new UpdateSavepointStateResponse(null, removedSavepoints);
            }
            br = gr.reattach(br);
            if (!backupObject.getRepository().getId().equals(br.getId())) {
                alerter.l7warn("services.bo.sp.state.update4", boUuid, br.getName());
                return new UpdateSavepointStateResponse(null, removedSavepoints);
            }

            // Every stored savepoint starts here; reported and removed ones are taken out, so
            // whatever stays was not reported.
            Map<String, Savepoint> existingMap = new HashMap<>(backupObject.getSavepoints().size());
            for (Savepoint savepoint : backupObject.getSavepoints()) {
                existingMap.put(savepoint.getUuid(), savepoint);
            }

            // A repeated UUID is found only the first time; its second occurrence is logged as
            // unknown.
            for (int i = 0; i < spUuids.length; i++) {
                String spUuid = spUuids[i];
                Savepoint sp = existingMap.get(spUuid);
                if (sp == null) {
                    alerter.l7warn("services.bo.sp.state.update2", spUuid);
                } else {
                    existingMap.remove(spUuid);
                    sp.setCheckState(convertCheckState(states[i]))
                            .setChecked(now);
                    gr.save(sp);
                    if (Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState())) {
                        alerter.l7warn(Options.prefixedBy(sp), "services.bo.sp.state.marking",
                                sp.getUuid(), sp.getCheckState());
                    }
                }
            }
            //For removed savepoint
            for (Savepoint sp : backupObject.getSavepoints()) {
                // Savepoints marked for removal: if unreported, they go back to the caller as
                // removed and are not flagged below; if still reported, their removal mark is
                // cleared.
                if (sp.getRemovalState() == Savepoint.REMOVAL_STATE.REMOVED) {
                    if (existingMap.containsKey(sp.getUuid())) {
                        alerter.l7warn(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.missing3",
                                sp.getName(), sp.getId(), sp.getUuid());
                        existingMap.remove(sp.getUuid());
                        removedSavepoints.add(sp);
                    } else {
                        alerter.l7warn(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.missing4",
                                sp.getName(), sp.getId(), sp.getUuid());
                        sp.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL);
                        gr.save(sp);
                    }
                }
            }

            // savepoints left in the map were not found
            for (Map.Entry<String, Savepoint> entry : existingMap.entrySet()) {
                Savepoint sp = entry.getValue();
                // Already not-found savepoints keep their earlier check time.
                if (sp.getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND) {
                    continue;
                }
                sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND)
                        .setChecked(now);
                gr.save(sp);
                alerter.l7warn(Options.prefixedBy(sp), "services.bo.sp.state.marking",
                        sp.getUuid(), sp.getCheckState());
            }

            return new UpdateSavepointStateResponse(backupObject, removedSavepoints);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setRemovalState(List<Savepoint> savepoints, Savepoint.REMOVAL_STATE state) throws BackupObjectServiceException {
        try {
            for (Savepoint savepoint : savepoints) {
                savepoint.setRemovalState(state);
            }
            gr.save(savepoints);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeSavepoints(BackupObject backupObject,
                                 Collection<String> removeCandidates) throws BackupObjectServiceException {
        try {
            backupObject = gr.reattach(backupObject);
            BackupObjectStats backupObjectStats = backupObject.getStats();
            // UUIDs that match no savepoint are ignored.
            Set<String> removeSet = new HashSet<>(removeCandidates);

            int corruptedCount = 0;
            int notFoundCount = 0;
            long newConsumed = backupObjectStats.getConsumed() != null ?
                    backupObjectStats.getConsumed() :
                    0L;

            // Removed savepoints leave the list and their size leaves consumed: 1000 less a
            // removed 300 gives 700. The remaining ones are recounted, with a corrupted savepoint
            // counted only as corrupted and never also as not found.
            Iterator<Savepoint> iterator = backupObject.getSavepoints().iterator();
            while (iterator.hasNext()) {
                Savepoint sp = iterator.next();
                if (removeSet.contains(sp.getUuid())) {
                    newConsumed -= sp.getConsumed() != null ?
                            sp.getConsumed() :
                            0L;

                    iterator.remove();
                } else {
                    if (sp.isCorrupted()) {
                        corruptedCount++;
                    } else if (sp.isNotFound()) {
                        notFoundCount++;
                    }
                }
            }
            backupObjectStats
                    .setCorrupted(corruptedCount)
                    .setNotFound(notFoundCount)
                    .setConsumed(newConsumed);
            backupObject.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Stats are saved on their own before the object is saved.
            gr.save(backupObjectStats);
            gr.save(backupObject);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public DateTime getLatestSavepointCreatedDate(BackupObject bo) throws BackupObjectServiceException {
        try {
            // Newest by creation time, at most one row; null when the object has no savepoints.
            List<Savepoint> latestSavepoint = gr.getMultipleByAttribute(Savepoint.class,
                    Restriction.desc("created").max(1),
                    "backupObjectSavepointId", bo.getId());

            return latestSavepoint.isEmpty() ? null : latestSavepoint.get(0).getCreated();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Ascending by creation time; getSavepointsExceptTheLatest and the removal checks rely on that
     * order.
     */
    public List<Savepoint> getSavepoints(BackupObject bo) throws BackupObjectServiceException {
        try {
            return gr.getMultipleByAttribute(Savepoint.class, Restriction.asc("created"),
                    "backupObjectSavepointId", bo.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public void getSavepoints(BackupObject backupObject, IteratorCallback<Savepoint> callback)
            throws BackupObjectServiceException {
        try {
            gr.iterateMultipleByAttribute(Savepoint.class, callback,
                    Restriction.asc("created"), "backupObjectSavepointId", backupObject.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public Integer getSavepointCount(BackupObject bo) throws BackupObjectServiceException {
        try {
            return gr.getInstanceCount(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Ids in ascending creation order, collected through the callback without keeping the
     * entities.
     */
    public List<Long> getSavepointIds(BackupObject bo) throws BackupObjectServiceException {
        try {
            List<Long> spIdList = new ArrayList<>();
            gr.iterateMultipleByAttribute(Savepoint.class, sp -> spIdList.add(sp.getId()),
                    Restriction.asc("created"), "backupObjectSavepointId", bo.getId());
            return spIdList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * First gathers the repository's object ids, then every savepoint owned by any of them; the
     * capacity assumes about ten per object.
     */
    public List<Long> getSavepointIds(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<Long> boIdList = new ArrayList<>();
            gr.iterateMultipleByAttribute(BackupObject.class,
                    backupObject -> boIdList.add(backupObject.getId()), null, "repository", br);
            List<Long> spIdList = new ArrayList<>(boIdList.size() * 10);
            gr.iterateMultipleByAttribute(Savepoint.class,
                    sp -> spIdList.add(sp.getId()), null, "backupObjectSavepointId", boIdList);
            return spIdList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public List<Savepoint> getSavepointsUseJobRetentionByBo(BackupObject bo) throws BackupObjectServiceException {
        try {
            // The policy list holds USE_JOB_RETENTION and null, so the match covers both values.
            final List<Savepoint.PROTECTED_POLICY> PROTECTED_POLICIES =
                    CollectionUtils.arl(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION, null);

            return gr.getMultipleByAttribute(Savepoint.class, null,
                    "backupObjectSavepointId", bo.getId(),
                    "protectedPolicy", PROTECTED_POLICIES
            );
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public BackupObject getBackupObject(Savepoint sp) throws BackupObjectServiceException {
        try {
            BackupObject bo = null;
            // Returns null for a savepoint with no owner id.
            if (sp.getBackupObjectSavepointId() != null) {
                bo = gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
            }
            return bo;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public List<Savepoint> getSavepointsExceptTheLatest(BackupObject bo) throws BackupObjectServiceException {
        try {
            List<Savepoint> savepoints = getSavepoints(bo);

            // The last entry of the ascending list is the newest, so only it is dropped; an empty
            // list stays empty.
            if (!savepoints.isEmpty()) {
                savepoints.remove(savepoints.size() - 1);
            }
            return savepoints;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean containsLatest(BackupObject bo, List<Savepoint> spList) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            Savepoint latest = bo.getLastSavepoint();
            // An object with no savepoints has no latest one, so the answer is false.
            if (latest == null) {
                return false;
            } else {
                return CommonUtils.containsIdentifiable(spList, latest);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public RepositoryCorruptedInfo getCorruptedInfo(BackupRepository br) throws BackupObjectServiceException {
        try {
            // All three id lists are gathered for one repository and turned into sets for lookups.
            List<Long> boIdList = backupObjectDao.getBackupObjectIds(br);
            List<Long> notFoundBoIdList = backupObjectDao.getBackupObjectIds(br, Hierarchical.CONDITION.NOT_FOUND);
            List<Long> notFoundSpIdList = backupObjectDao.getSavepointIdsByState(boIdList, Savepoint.CHECK_STATE.NOT_FOUND);
            List<Long> corruptedSpIdList = backupObjectDao.getSavepointIdsByState(boIdList, Savepoint.CHECK_STATE.CORRUPTED);
            return new RepositoryCorruptedInfo(
                    new HashSet<>(notFoundBoIdList),
                    new HashSet<>(notFoundSpIdList),
                    new HashSet<>(corruptedSpIdList)
            );
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateCorruptionState(BackupRepository br) throws BackupObjectServiceException {
        try {
            br = gr.reattach(br);
            List<BackupObject> boList = getByRepository(br);
            // Two count queries per object, so a repository with N objects costs 2N queries.
            for (BackupObject bo : boList) {
                int corruptedCount = backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.CORRUPTED);
                int notFoundCount = backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.NOT_FOUND);
                bo.getStats()
                        .setCorrupted(corruptedCount)
                        .setNotFound(notFoundCount);
                gr.save(bo.getStats());
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateState(Collection<BackupObject> backupObjects, Hierarchical.CONDITION condition)
            throws BackupObjectServiceException {
        try {
            // Each object is reattached before its condition is set, so detached entities can be
            // passed in.
            for (BackupObject backupObject : backupObjects) {
                backupObject = gr.reattach(backupObject);
                backupObject.setCondition(condition);
                gr.save(backupObject);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public void setProgress(final BackupObject bo, final Integer progress) throws BackupObjectServiceException {
        try {
            // The write runs through gr.writeInNew, and the progress is logged only after that
            // call returns.
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setProgress(progress);
                gr.saveAndFlush(stateInfo);
            });

            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.progress.change", progress);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public void updateBackupObjectVerificationStatus(final BackupObject bo, BackupObjectStateInfo.STATUS status) throws BackupObjectServiceException {
        try {
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setStatus(status);
                // Going back to NONE also resets progress to 0.
                if (status.equals(BackupObjectStateInfo.STATUS.NONE)) {
                    stateInfo.setProgress(0);
                }

                // The corrupted and not-found counters are recounted from the database in the same
                // write.
                int corruptedCount = backupObjectDao.getSavepointCountByState(localBo.getId(), Savepoint.CHECK_STATE.CORRUPTED);
                int notFoundCount = backupObjectDao.getSavepointCountByState(localBo.getId(), Savepoint.CHECK_STATE.NOT_FOUND);

                localBo.getStats()
                        .setCorrupted(corruptedCount)
                        .setNotFound(notFoundCount);

                gr.save(localBo.getStats());
                gr.save(stateInfo);
            });
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public void updateBackupObjectStatus(final BackupObject bo, BackupObjectStateInfo.STATUS status)
            throws BackupObjectServiceException {
        try {
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setStatus(status);
                // Same status rule as above, but without touching the counters.
                if (status.equals(BackupObjectStateInfo.STATUS.NONE)) {
                    stateInfo.setProgress(0);
                }
                gr.save(stateInfo);
            });
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    private Savepoint createSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        final Savepoint sp;
        // Self-backup savepoints are built here with neutral check and removal states. The listed
        // source types are built by the hypervisor's integration, and any other type throws
        // FeatureNotSupportedException.
        switch (bo.getSourceType()) {
            case SELF_BACKUP:
                sp = new Savepoint()
                        .setUuid(psp.getUuid())
                        .setName(psp.getName())
                        .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                        .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                        .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                        .setChecked(null)
                        .setCreated(psp.getCreated())
                        .setMetadata(psp.getSourceItemMetadata() == null ? null :
                                new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8));
                break;
            case ONE_DRIVE:
            case O365_GROUP:
            case O365_TEAMS:
            case SHARE_POINT:
            case SHARE_POINT_PERSONAL:
            case SHARE_POINT_GROUP:
            case OUTLOOK:
            case OUTLOOK_USER:
            case OUTLOOK_OTHER:
            case VCLOUD_VAPP:
            case VCLOUD_VM:
            case VM_BACKUP:
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                sp = integration.wrapSavepoint(bo, psp);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported source type: " + bo.getSourceType());
        }

        return sp;
    }

    private Savepoint wrapTapeSavepoint(TapeCartridge cartridge, BackupObject bo, AbstractPluginSavepoint psp) {
        SavepointProcessingIntegration integration =
                integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
        return integration.wrapTapeSavepoint(cartridge, psp);
    }

    private Savepoint.CHECK_STATE convertCheckState(MaintenanceListener.STATE psCheckState) {
        // Only VERIFIED and CORRUPTED carry over; null and every other state become NEUTRAL.
        if (psCheckState == null) {
            return Savepoint.CHECK_STATE.NEUTRAL;
        } else {
            switch (psCheckState) {
                case VERIFIED:
                    return Savepoint.CHECK_STATE.VERIFIED;
                case CORRUPTED:
                    return Savepoint.CHECK_STATE.CORRUPTED;
                default:
                    return Savepoint.CHECK_STATE.NEUTRAL;
            }
        }
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<BackupObject> getInIntermediateStatuses() throws BackupObjectServiceException {
        try {
            // The stateInfo association is aliased so its status can be matched against all
            // intermediate states.
            return gr.getMultipleByAttribute(BackupObject.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", BackupObjectStateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Unlike most methods, this and hasSelfBackupObject let resolver errors through without
     * wrapping.
     */
    public List<BackupObject> getSelfBackupObject(BackupRepository backupRepository) {
        return gr.getMultipleByAttribute(BackupObject.class, null,
                "repository", backupRepository,
                "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
    }

    public boolean hasSelfBackupObject(BackupRepository br) {
        int count = gr.getInstanceCount(BackupObject.class, null,
                "repository", br,
                "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
        return count > 0;
    }

    @Transactional(readOnly = true)
    public long getSelfBackupCount() throws BackupObjectServiceException {
        try {
            return gr.getInstanceCount(BackupObject.class, null,
                    "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    private BackupObject getBoByUuid(BackupRepository br, String uuid) {
        return gr.getSingleByAttribute(BackupObject.class, null,
                "repository", br,
                "uuid", uuid);
    }

    /**
     * Passing null for repository limits the match to tape-held objects.
     */
    private BackupObject getBoByUuid(String uuid) {
        return gr.getSingleByAttribute(BackupObject.class, null,
                "repository", null,
                "uuid", uuid);
    }

    @Transactional(readOnly = true)
    public Set<String> collectParents(BackupObject backupObject) throws BackupObjectServiceException {
        try {
            Set<String> parents = new HashSet<>();

            backupObject = gr.reattach(backupObject);
            // The set only ever holds the repository vid.
            parents.add(InventoryTypeService.toVid(backupObject.getRepository()));

            return parents;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setSourceType(BackupObject backupObject, BackupObject.SOURCE_TYPE type) throws BackupObjectServiceException {
        try {
            backupObject = gr.reattach(backupObject);
            backupObject.setSourceType(type);
            gr.save(backupObject);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public void validateSavepointRemoval(BackupObject bo, List<Savepoint> spRemovedList)
            throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            List<Savepoint> spList = getSavepoints(bo);
            // Captures the latest valid full and latest corrupted full before removal, to check
            // that the remaining list still has one.
            Savepoint lastUncorruptedSavepoint = savepointService.getLastFullValidSavepoint(spList);
            Savepoint lastCorruptedSavepoint = savepointService.getLastFullInvalidSavepoint(spList, Savepoint.CHECK_STATE.CORRUPTED);
            boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
            // When job-used objects cannot be emptied, a valid full must stay; if none exists, a
            // corrupted full must stay instead.
            if (!canRemoveBackupObjectsUsedByJob && (lastUncorruptedSavepoint != null || lastCorruptedSavepoint != null)) {
                List<Savepoint> spRemainList = subtractSavepointLists(spList, spRemovedList);
                if (lastUncorruptedSavepoint != null) {
                    if (savepointService.getLastFullValidSavepoint(spRemainList) == null) {
                        throw new BackupObjectServiceException(Lang.get("services.backup.last.uncorrupted.sp"));
                    }
                } else {
                    if (savepointService.getLastFullInvalidSavepoint(spRemainList, Savepoint.CHECK_STATE.CORRUPTED) == null) {
                        throw new BackupObjectServiceException(Lang.get("services.backup.last.sp"));
                    }
                }
            }

            // Chain damage is checked for every removal, whatever the setting above.
            if (willBreakSavepointChains(bo, spRemovedList)) {
                throw new BackupObjectServiceException(Lang.get("services.backup.break.sp.chains"));
            }

        } catch (Throwable t) {
            // Exceptions thrown above are also caught here and wrapped once more.
            throw new BackupObjectServiceException(t);
        }
    }

    public boolean willBreakSavepointChains(BackupObject bo, List<Savepoint> spRemovedList) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            // Chains are only checked for tape-held objects and for repositories storing
            // incrementals with full backups.
            boolean shouldCheckDependentSavepoints = bo.getRepository() == null ||
                    bo.getRepository().getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            if (shouldCheckDependentSavepoints) {
                List<Savepoint> spList = getSavepoints(bo);
                List<String> spVidList = InventoryTypeService.toVid(spList);
                // Sorts the caller's list in place.
                Collections.sort(spRemovedList);
                List<String> spVidRemovedList = InventoryTypeService.toVid(spRemovedList);

                // Removal candidates are also matched by creation time, so a savepoint with the
                // same creation time as a candidate counts as removed.
                Set<DateTime> spToRemoveMap = new HashSet<>(spRemovedList.size());
                for (Savepoint sp : spRemovedList) {
                    spToRemoveMap.add(sp.getCreated());
                }
                // Each FULL opens a chain that runs up to the next FULL; savepoints before the
                // first FULL belong to no chain and are skipped.
                for (int i = 0; i < spList.size(); i++) {
                    Savepoint savepoint = spList.get(i);
                    if (savepoint.getType() == Savepoint.TYPE.FULL) {
                        List<String> currentChainSpRemovedVidList = new ArrayList<>();
                        Savepoint latestIncrementalSp = null;
                        if (spVidRemovedList.contains(InventoryTypeService.toVid(savepoint))) {
                            currentChainSpRemovedVidList.add(InventoryTypeService.toVid(savepoint));
                        }
                        int k;
                        for (k = i + 1; k < spList.size(); k++) {
                            Savepoint sp = spList.get(k);
                            if (sp.getType() == Savepoint.TYPE.FULL) {
                                break;
                            }
                            latestIncrementalSp = sp;
                            String spVid = InventoryTypeService.toVid(sp);
                            boolean spBelongToRemovedList = spVidRemovedList.contains(spVid);

                            boolean hasSpDuplicationInRemoveList = !spBelongToRemovedList &&
                                    spToRemoveMap.contains(sp.getCreated()) &&
                                    !currentChainSpRemovedVidList.contains(spVid);

                            if (spBelongToRemovedList || hasSpDuplicationInRemoveList) {
                                currentChainSpRemovedVidList.add(spVid);
                            }
                        }
                        // A chain breaks when it has incrementals, some of it is removed, and
                        // either its latest incremental stays or the removed ones are not one
                        // unbroken run. For F1, I1, I2, I3: removing I2, I3 is fine, I2 alone or
                        // I1, I3 breaks it.
                        if (currentChainSpRemovedVidList.size() > 0 && latestIncrementalSp != null) {
                            if (!currentChainSpRemovedVidList.contains(InventoryTypeService.toVid(latestIncrementalSp)) ||
                                    Collections.indexOfSubList(spVidList, currentChainSpRemovedVidList) == -1) {
                                return true;
                            }
                        }
                        // Jumps to just before the next FULL, since the loop's increment then
                        // lands on it.
                        i = k - 1;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Keeps the source savepoints whose id is absent from removeList, in source order; a nested
     * loop over both lists.
     */
    private List<Savepoint> subtractSavepointLists(
            List<Savepoint> sourceList,
            List<Savepoint> removeList
    ) {
        List<Savepoint> resultList = new ArrayList<>();
        for (Savepoint sp : sourceList) {
            boolean isExists = false;
            for (Savepoint removeSp : removeList) {
                if (sp.getId().equals(removeSp.getId())) {
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                resultList.add(sp);
            }
        }
        return resultList;
    }

    /**
     * Maps each plugin type to the same-named type here; VM_BACKUP and anything unlisted map to
     * VM_BACKUP.
     */
    private BackupObject.SOURCE_TYPE toBackupSourceType(AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
        switch (sourceType) {
            case OUTLOOK:
                return BackupObject.SOURCE_TYPE.OUTLOOK;
            case OUTLOOK_USER:
                return BackupObject.SOURCE_TYPE.OUTLOOK_USER;
            case OUTLOOK_OTHER:
                return BackupObject.SOURCE_TYPE.OUTLOOK_OTHER;
            case O365_GROUP:
                return BackupObject.SOURCE_TYPE.O365_GROUP;
            case O365_TEAMS:
                return BackupObject.SOURCE_TYPE.O365_TEAMS;
            case ONE_DRIVE:
                return BackupObject.SOURCE_TYPE.ONE_DRIVE;
            case SHARE_POINT:
                return BackupObject.SOURCE_TYPE.SHARE_POINT;
            case SHARE_POINT_GROUP:
                return BackupObject.SOURCE_TYPE.SHARE_POINT_GROUP;
            case SHARE_POINT_PERSONAL:
                return BackupObject.SOURCE_TYPE.SHARE_POINT_PERSONAL;
            case VCLOUD_VAPP:
                return BackupObject.SOURCE_TYPE.VCLOUD_VAPP;
            case VCLOUD_VM:
                return BackupObject.SOURCE_TYPE.VCLOUD_VM;
            case SELF_BACKUP:
                return BackupObject.SOURCE_TYPE.SELF_BACKUP;
            case VM_BACKUP:
            default:
                return BackupObject.SOURCE_TYPE.VM_BACKUP;
        }
    }

    /**
     * Matches the UUID across all repositories and tape-held objects alike.
     */
    public BackupObject getByUuid(String uuid) {
        return gr.getSingleByAttribute(BackupObject.class, null, "uuid", uuid);
    }

    public BackupObject getBoById(Long id) throws BackupObjectServiceException {
        try {
            BackupObject bo = gr.get(BackupObject.class, id);
            // A missing id fails the assertion, which the catch wraps.
            ValidationUtils.assertNotNull(bo, "common.no.item");
            return bo;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateJobNameAndJobUuid(BackupObject bo) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            updateJobNameAndJobUuidInternal(bo);
            gr.save(bo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    private void updateJobNameAndJobUuidInternal(BackupObject bo) {
        // Initialize job name and job uuid from savepoint metadata
        GetSavepointMetadataInfoResponse response = jobService.getSavepointMetadataInfo(bo.getLastSavepoint(), bo.getHvType());
        // EMPTY is compared by reference; when no metadata is found the object keeps its previous
        // job name, job UUID and template flag.
        if (response != GetSavepointMetadataInfoResponse.EMPTY) {
            bo.setJobName(response.getJobName())
                    .setJobUuid(response.getJobUuid())
                    .setVmTemplate(response.isTemplate());
        }
    }

    @Transactional(readOnly = true)
    public boolean hasImmutableSavepoint(BackupObject bo) {
        bo = gr.reattach(bo);
        BackupRepository br = bo.getRepository();
        // Only repositories that support object locks can hold immutable savepoints; tape-held
        // objects always give false.
        if (br != null && br.isImmutableObjectLockSupported()) {
            DateTime repositoryTime = backupRepositoryService.getRepositoryTime(br);

            // Counts the object's savepoints whose lock lasts until at least the repository's
            // current time.
            List<FilterCriterion> criteria = CollectionUtils.arl(
                    new FilterCriterion()
                            .setName("backupObjectSavepointId")
                            .setType(FilterCriterion.TYPE.EQ)
                            .setValue(bo.getId()),
                    new FilterCriterion()
                            .setName("immutableExpired")
                            .setType(FilterCriterion.TYPE.GTE)
                            .setValue(repositoryTime)
            );
            Filter filter = Filter.create().setCriteria(criteria);

            int totalImmutableSp = gr.getInstanceCount(Savepoint.class, filter);
            return totalImmutableSp > 0;
        }
        return false;
    }

    @Transactional(readOnly = true)
    public GetBackupSizeResponse getBackupSizeInXDays(int days, DateTime endTime) throws BackupObjectServiceException {
        try {
            // Buckets start one second after endTime minus days. For days 3 and an endTime at
            // midnight on the 10th, buckets run from 00:00:01 on the 7th, 8th and 9th, each a day
            // long, and the last ends one second after endTime.
            DateTime startTime = endTime.minusDays(days).plusSeconds(1);

            // list of (days) days, with size at each day set to 0
            List<BackupSizeInfo> backupSizeInfo = new ArrayList<>();

            // list of info we got from the database
            List<ConsumedSavepointInfo> list =
                    savepointDao.getBackupObjectSavepointConsumedInfo(startTime, endTime);

            for (int i = 0; i < days; i++) {
                BackupSizeInfo info = new BackupSizeInfo()
                        .setDate(startTime);
                DateTime start = startTime;
                DateTime end = startTime.plusDays(1);
                // Sums consumed for savepoints created in the half-open range from start to end,
                // so a savepoint at a boundary falls into the later bucket. days 0 gives an empty
                // list.
                long sumForThisDay = list.stream().filter(sp -> sp.getCreated().compareTo(start) >= 0 && sp.getCreated().compareTo(end) < 0)
                        .mapToLong(ConsumedSavepointInfo::getConsumed).sum();

                info.setSize(info.getSize() + sumForThisDay);
                backupSizeInfo.add(info);
                startTime = end;
            }
            return new GetBackupSizeResponse(backupSizeInfo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return backupObjectDao.countVmTypes(vidList);
    }

    /**
     * Works only on the given plugin objects in memory and saves nothing. A vApp gets every child
     * UUID from all its savepoints and is marked as a parent; a failure is logged and that vApp
     * drops out of matching.
     */
    public void updateParentAndChildBOs(Collection<AbstractPluginBackupObject> pboList) {
        List<AbstractPluginBackupObject> vmBos = new ArrayList<>();
        List<AbstractPluginBackupObject> vappBos = new ArrayList<>();

        for (AbstractPluginBackupObject pbo : pboList) {
            if (pbo.getSourceType() == AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                try {
                    SavepointProcessingIntegration integration =
                            integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(
                                    InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType()
                            );
                    Set<String> childBackupObjectUuids = new HashSet<>();
                    for (AbstractPluginSavepoint savepoint : pbo.getSavepoints()) {
                        List<String> savepointChildBackupObjectUuids = integration.getChildBackupObjectUuidsFromPluginSavepoint(savepoint);
                        if (savepointChildBackupObjectUuids != null) {
                            childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
                        }
                    }
                    pbo.setChildBackupObjectUuids(new ArrayList(childBackupObjectUuids));
                    pbo.setIsChild(false);
                    vappBos.add(pbo);
                } catch (Throwable t) {
                    alerter.l7error(
                            "services.bo.update.failed",
                            Utils.getDescription(t)
                    );
                }
            } else if (pbo.getSourceType() == AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM) {
                vmBos.add(pbo);
            }
        }

        // A VM listed as a child by any vApp is marked as a child; VMs no vApp lists keep their
        // current flag, and other source types are ignored.
        for (AbstractPluginBackupObject vmPbo : vmBos) {
            for (AbstractPluginBackupObject vappPbo : vappBos) {
                if (vappPbo.getChildBackupObjectUuids().contains(vmPbo.getUuid())) {
                    vmPbo.setIsChild(true);
                    break;
                }
            }
        }
    }
}
