/*
 * Builds the read-only detail view of a backup export activity and forwards start and stop
 * requests for it to ActivityExportBackupService, wrapping every failure in
 * ActivityServiceException. getCommonInfo loads the activity and its export record, then parses
 * the record's JSON details with the shared Gson instance into a local, CIFS or NFS shape. From
 * the parsed sources it builds a localized content line and a source line naming the repositories,
 * and it takes the target path from the details. Start and stop need the export permission and a
 * license flag that allows backup export.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.api.services.exportbackup.dto.ExportSourceDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.exportbackup.model.ActivityExportBackup;
import com.company.product.services.activity.core.integration.exportbackup.service.ActivityExportBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.ExportSourceJsonDto;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring bean, as one of the ActivityFacadeIntegration implementations that each
 * handle one kind of activity.
 */
@Component
public class ActivityExportBackupFacadeIntegration implements ActivityFacadeIntegration {
    @Autowired
    private GenericResolver gr;
    
    @Autowired
    private ActivityExportBackupService activityExportBackupService;
    
    @Autowired
    private ActivityService activityService;
    
    /**
     * One Gson instance, built from the project's serializer settings, is shared by all calls and
     * used only to parse export details; Gson instances are thread-safe, so concurrent requests
     * can use it.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();
    
    /**
     * Runs in a read-only transaction and needs PERMISSION_RUN_BACKUP_EXPORT; any Throwable raised
     * on the way, checked or not, is rethrown wrapped in ActivityServiceException.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_RUN_BACKUP_EXPORT")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            Activity activity = gr.get(Activity.class, activityId);
            ActivityExportBackup activityExportBackup = activityExportBackupService.getByActivityId(activityId);
            // Specific type and UUID come from ActivityService here, unlike the tape integration,
            // which sets them itself.
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);
            
            // These three stay null unless a location branch below fills them; target ends up as
            // the path stored in the parsed details.
            List<ExportSourceJsonDto> exportSourceJsonDtos = null;
            String target = null; // export destination path
            ExportBackupConstants.FORMAT format = null;
            
            // Each location stores the same fields in its own JSON class, so the details string is
            // parsed with the class matching the location; any other location value ends the call
            // with FeatureNotSupportedException, which the catch then wraps.
            switch (activityExportBackup.getLocation()) {
                case LOCAL:
                    LocalExportJsonDto localExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), LocalExportJsonDto.class);
                    exportSourceJsonDtos = localExportJsonDto.getSources();
                    format = localExportJsonDto.getFormat();
                    target = localExportJsonDto.getPath();
                    break;
                    
                case CIFS:
                    CifsExportJsonDto cifsExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), CifsExportJsonDto.class);
                    exportSourceJsonDtos = cifsExportJsonDto.getSources();
                    format = cifsExportJsonDto.getFormat();
                    target = cifsExportJsonDto.getPath();
                    break;
                    
                case NFS:
                    NfsExportJsonDto nfsExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), NfsExportJsonDto.class);
                    exportSourceJsonDtos = nfsExportJsonDto.getSources();
                    format = nfsExportJsonDto.getFormat();
                    target = nfsExportJsonDto.getPath();
                    break;
                    
                default:
                    throw new FeatureNotSupportedException("activity export backup location not supported: " + activityExportBackup.getLocation());
            }
            
            String content = null;
            String source = null;
            
            // With a null or empty source list, content and source stay null in the result, while
            // target is still set from the details.
            if (exportSourceJsonDtos != null && !exportSourceJsonDtos.isEmpty()) {
                // A single backup gets a content line naming the backup object, and when it has
                // exactly one disk the disk is named too.
                if (exportSourceJsonDtos.size() == 1) {//one backup
                    ExportSourceJsonDto exportSourceJsonDto = exportSourceJsonDtos.get(0);
                    BackupObject backupObject = InventoryUtils.get(gr, exportSourceJsonDto.getBoVid());

                    // Any disk count other than one, including zero, takes the n-disks message
                    // with that count as its second argument.
                    if (exportSourceJsonDto.getSpDiskVids().size() == 1) {// one disk
                        Disk disk = InventoryUtils.get(gr, exportSourceJsonDto.getSpDiskVids().get(0));
                        // Example: a backup named vm1 with disk disk0 and a format printing as XYZ
                        // passes vm1 and disk0.xyz to the message; with a null format the disk
                        // name is passed bare.
                        content = Lang.get("activity.exportbackup.content.one.backup.one.disk", backupObject.getName(), disk.getName() + getDiskExtension(format));
                    } else { // n disks
                        content = Lang.get("activity.exportbackup.content.one.backup.n.disks", backupObject.getName(), exportSourceJsonDto.getSpDiskVids().size());
                    }
                    // The repository is passed through gr.reattach before its name is read, and
                    // that name becomes the whole source line.
                    BackupRepository br = gr.reattach(backupObject.getRepository());
                    source = br.getName();
                } else {//more than one backup
                    // For several backups, the disk ids are summed over all sources, and each
                    // distinct repository name is collected once, in first-seen order.
                    int countDisks = 0;
                    List<String> repositoryNames = new ArrayList<String>();
                    
                    for (ExportSourceJsonDto exportSourceJsonDto : exportSourceJsonDtos) {
                        //for content
                        countDisks += exportSourceJsonDto.getSpDiskVids().size();
                        
                        //for source
                        BackupObject backupObject = InventoryUtils.get(gr, exportSourceJsonDto.getBoVid());
                        BackupRepository br = gr.reattach(backupObject.getRepository());
                        if (!repositoryNames.contains(br.getName())) {
                            repositoryNames.add(br.getName());
                        }
                    }
                    
                    // Example: three sources holding 2, 1 and 4 disk ids pass 3 and 7 to the
                    // message.
                    content = Lang.get("activity.exportbackup.content.n.backups.n.disks", exportSourceJsonDtos.size(), countDisks);
                    
                    //for source
                    if (repositoryNames.size() == 1) {  // only one repository
                        source = repositoryNames.get(0);
                    } else { // more than one repository
                        // The join adds a leading separator before each name and then strips the
                        // first one: names R1 and R2 give ", R1, R2" and then "R1, R2".
                        // replaceFirst takes a regex, but the comma-and-space pattern has no
                        // special characters.
                        source = "";
                        for (String name : repositoryNames) {
                            source += ", " + name;
                        }
                        source = source.replaceFirst(", ", "");
                    }
                }
            }
            
            // The result mixes fields of the Activity row with the values derived above; the
            // initiator name is looked up by the activity's user id.
            return new ActivityDetailDto()
                .setId(activity.getId())
                .setName(activity.getName())
                .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                .setStatusDesc(activity.getStatusDesc())
                .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                .setCreated(activity.getCreated())
                .setTarget(target)
                .setContent(content)
                .setSource(source)
                .setLastRunDateTime(activity.getLastRunDateTime())
                .setSpecificType(asid.getSpecificType())
                .setSpecificUuid(asid.getSpecificUuid());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
    
    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long id) throws ActivityServiceException {
        return null;
    }
    
    /**
     * Both the permission and the license property RECOVERY_CAN_EXPORT_BACKUP must pass before the
     * export service is asked to start the activity.
     */
    @Override
    @Secured("PERMISSION_RUN_BACKUP_EXPORT")
    @Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityExportBackupService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
    
    @Override
    @Secured("PERMISSION_RUN_BACKUP_EXPORT")
    @Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
    public void stop(Long... idList) throws ActivityServiceException {
        // The stop reason is looked up once and reused for each id. Ids are stopped one at a time
        // in the given order, so a failure leaves earlier ids stopped and later ones untouched
        // before the error is wrapped.
        try {
            String reason = Lang.get("activity.stop.generic.reason");
            for (Long id : idList) {
                activityExportBackupService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
    
    // -------------------
    // utility
    // -------------------
    private static ExportSourceDto convertToExportSource(ExportSourceJsonDto exportSource) {
        return exportSource == null ? null
                : new ExportSourceDto()
                    .setBoVid(exportSource.getBoVid())
                    .setSpVid(exportSource.getSpVid())
                    .setSpDiskVids(exportSource.getSpDiskVids());
    }
    
    private static List<ExportSourceDto> convertToExportSources(List<ExportSourceJsonDto> exportSources) {
        if (exportSources == null || exportSources.isEmpty()) {
            return Collections.emptyList();
        }
        List<ExportSourceDto> sources = new ArrayList<ExportSourceDto>(exportSources.size());
        exportSources.forEach(exportSourceDto -> sources.add(convertToExportSource(exportSourceDto)));
        return sources;
    }
    
    /**
     * Returns an empty string for a null format so the disk name is shown bare; otherwise it
     * returns a dot plus the lower-cased format text, so a format printing as XYZ gives .xyz.
     */
    private String getDiskExtension(ExportBackupConstants.FORMAT format) {
        if (null == format)
            return "";
        
        return "." + format.toString().toLowerCase();
    }
}
