/*
 * Carries every setting of one Microsoft 365 backup run as a mutable bean whose Lombok setters
 * chain, so the caller fills it in step by step before the job runs. The source item, its type,
 * the credentials and the target repository say what is backed up and where. The Boolean content
 * switches stay null when unset, unlike the primitive Teams flag, which defaults to false.
 */
package com.company.product.api.plugin.plugins.office365.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;

import java.util.function.Function;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backs up one Microsoft 365 item (mailbox, drive, site or team) into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365BackupJob implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    /**
     * Maps a date to text; the job carries the function itself, not just the already formatted
     * start date.
     */
    private Function<DateTime, String> formattedDateFunc;
    private TransporterHostInfo targetTransporter;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo sourceItem;
    /**
     * An Integer with no range enforced here; it is null when unset.
     */
    private Integer type;
    private byte[] sourceVmMetadata;
    private SharePointSitesDescriptor sharePointSitesDescriptor;
    private JobObjectInfo targetBackupObject;
    private String lastSavepointUuid;
    private Credential credential;
    private Credential accountCredential;
    private Boolean backupGroupMailboxesFiles;
    private Boolean backupEmailMessages;
    private Boolean backupCalendarEvents;
    private Boolean backupContacts;
    private Boolean backupOneNotes;
    private Boolean backupPublicFolders;
    private Boolean backupInPlaceArchive;
    private Boolean backupInPlaceHold;
    private Boolean backupLitigationHold;
    private boolean enabledTeamsExportApi;
    /**
     * The tracking mode and its fallback action are set separately, and neither has a default
     * here.
     */
    private JobConstants.DIFF_TRACKING_MODE differentialTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction;
    /**
     * Opaque bytes of the job's own state; nothing in this class reads or checks them.
     */
    private byte[] customState;
}
