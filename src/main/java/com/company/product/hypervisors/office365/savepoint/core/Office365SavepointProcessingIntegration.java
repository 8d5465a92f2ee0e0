/*
 * Converts Office 365 plugin savepoints into service-level Savepoint objects and edits their
 * stored metadata. Backup and tape wrapping both go through one private wrapSavepoint. It copies
 * plugin fields, decodes the UTF-8 metadata bytes, reads expiry, retention and copy date from the
 * Office365Metadata JSON, and renders statistics through getStatisticsFromJson.
 * editSavepointInfoMetadata is the write side: it merges an edit request into that same JSON and
 * returns UTF-8 bytes, so what it produces is what wrapSavepoint later reads. Removal is handled
 * only for backup-object targets, and several other hooks return fixed answers or are unsupported.
 */
package com.company.product.hypervisors.office365.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.api.plugin.plugins.office365.model.Office365SavepointStatistic;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class Office365SavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    /**
     * The backup object is not consulted; backup savepoints use the same conversion as tape
     * savepoints.
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        return this.wrapSavepoint(psp);
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        // nothing to do
    }

    /**
     * The cartridge is ignored, so tape savepoints are built exactly like backup savepoints.
     */
    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return this.wrapSavepoint(psp);
    }

    /**
     * Builds a Savepoint from an Office 365 plugin savepoint. Any other plugin savepoint subtype,
     * and null, fails the instanceof check and raises FeatureNotSupportedException before any
     * field is read.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp) {
        if (!(psp instanceof Office365PluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        Office365PluginSavepoint office365Psp = (Office365PluginSavepoint) psp;
        // Check and removal states always start NEUTRAL. Metadata bytes are decoded as UTF-8, the
        // encoding editSavepointInfoMetadata writes. A null byte array leaves metadata null, so
        // the block below is skipped.
        Savepoint sp = new Savepoint()
                        .setUuid(psp.getUuid())
                        .setName(psp.getName())
                        .setConsumed(psp.getConsumedSize())
                        .setOriginalId(office365Psp.getOriginalId())
                        .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                        .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                        .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                        .setCreated(psp.getCreated())
                        .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                        .setImmutableExpired(psp.getRetainUntilDate())
                        .setStatistics(getStatisticsFromJson(office365Psp));
        // Expiry, retention and copy date come from the metadata JSON, not from the plugin
        // savepoint, so they are set only when metadata exists.
        if (sp.getMetadata() != null) {
            Office365Metadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), Office365Metadata.class);
            // A stored expiry both sets the expiration date and switches the policy to
            // PROTECT_UNTIL; without one, the protected policy is not touched here.
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            }
            // These two are copied unconditionally, so a value missing from the JSON becomes null
            // on the savepoint.
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
        }
        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        return new Office365SavepointMetadata(savepoint);
    }

    /**
     * For backup-object targets, returns what removeBackupObjectSavepoints reports. A null or
     * empty candidate list, or any other target type, yields an empty list without removing
     * anything.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            if (candidates == null || candidates.size() == 0) {
                return Collections.emptyList();
            }
            if (targetObject instanceof BackupObject) {
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            }
            return Collections.emptyList();
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * Reads job name and job UUID from the savepoint's metadata JSON; these are the same fields
     * editSavepointInfoMetadata can update.
     */
    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString) {
        Office365Metadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Office365Metadata.class);
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
    }

    /**
     * Merges the request into the savepoint's current metadata and returns the new JSON as UTF-8
     * bytes; the savepoint held by the request is only read here.
     */
    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
        String metadataString = request.getSavepoint().getMetadata();
        Office365Metadata office365Metadata = null;
        // A savepoint without metadata starts from an empty Office365Metadata, so the first edit
        // creates the JSON.
        if (metadataString == null) {
            office365Metadata = new Office365Metadata();
        } else {
            office365Metadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Office365Metadata.class);
        }
        // Job UUID, job name, copy date and the job-retention flag are partial updates: a null
        // request value keeps the stored one.
        if (request.getJobUuid() != null) {
            office365Metadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            office365Metadata.setJobName(request.getJobName());
        }
        if (request.getCopied() != null) {
            office365Metadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            office365Metadata.setUseJobRetention(request.getUseJobRetention());
        }
        // Expiry and protected policy are always replaced. For example, a stored expiry with a
        // null request expiry gives JSON without an expiry, and wrapSavepoint then leaves the
        // protected policy untouched.
        office365Metadata.setExpired(request.getExpired());
        // The request's policy is converted to the plugin enum through DtoHelperService.
        office365Metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        String metadata = SerializationUtils.getSharedGsonInstance().toJson(office365Metadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Turns the plugin savepoint's statistics JSON, a list of name/value entries, into one
     * localized, comma-separated string. Returns null when the JSON is null, empty or unparsable,
     * when no names are recognized, or when any step throws.
     */
    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        String statistics = null;
        try {
            String statisticsJson = savepoint.getStatistics();
            // The TypeToken keeps the generic list type, so Gson builds
            // Office365SavepointStatistic elements rather than maps.
            List<Office365SavepointStatistic> statisticItems = SerializationUtils.getSharedGsonInstance().fromJson(statisticsJson, new TypeToken<List<Office365SavepointStatistic>>() {}.getType());
            if (statisticItems != null && !statisticItems.isEmpty()) {
                List<String> content = new ArrayList<>();
                for (Office365SavepointStatistic item : statisticItems) {
                    String name = item.getName();
                    // Names are matched against each StatisticKey's toString, and unrecognized
                    // names are skipped. A null name throws, and the catch then turns the whole
                    // result into null.
                    if (name.equals(Office365SavepointStatistic.StatisticKey.MAIL_FOLDER_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.folders", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.MAIL_MESSAGE_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.emails", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.MAIL_MESSAGE_ATTACHMENT_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.attachments", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.DRIVE_FOLDER_COUNT.toString())) {
                        // Drive folders use the same message key as mail folders, so both read as
                        // folders.
                        content.add(Lang.get("office365.services.savepoint.statistics.folders", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.DRIVE_FILE_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.files", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.LIST_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.lists", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.LIST_ITEM_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.list.items", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.LIST_ITEM_ATTACHMENT_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.list.attachments", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.DRIVE_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.doc.libs", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.TEAM_CHANNEL_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.channels", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.CHANNEL_TAB_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.channel.tabs", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.CHANNEL_MESSAGE_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.channel.messages", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.ITEM_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.items", item.getValue()));
                    }
                }
                // Example: entries for MAIL_FOLDER_COUNT 3 and MAIL_MESSAGE_COUNT 10 give the
                // folders text for 3 and then the emails text for 10, joined with a comma and
                // space in the JSON's order.
                statistics = content.isEmpty() ? null : String.join(", ", content);
            }
        } catch (Exception e) {
            // unreadable statistics are reported as none
        }
        return statistics;
    }

    /**
     * For Office 365, savepoint names are not used to rename the backup object.
     */
    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        return false;
    }
}
