/*
 * Summarizes the removal of a batch of savepoints. Each savepoint's creation time is formatted
 * into a label, the labels are joined with commas into the localized description, and the
 * savepoints' ids are kept for listeners through getSpIds. Every savepoint in the list is
 * reported, with nothing filtered out.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@EventObject(
        uuid = "8A9E9EB53A2BFDD0013A2C048FF30001",
        id = "sp.bulk.removed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        })
public class SavepointBulkRemovedEvent
        extends AbstractEvent {

    private List<Long> spIds;

    public <T extends Identifiable & IdentifiableUuid> SavepointBulkRemovedEvent(List<Savepoint> savepoints) {
        List<String> spNames = new ArrayList<>(1);
        for (Savepoint savepoint : savepoints) {
            // Labels follow list order, and two savepoints give "first,second" with no space after
            // the comma. An empty list gives an empty string.
            spNames.add(RenderingUtils.prettyDate(savepoint.getCreated(), LocaleUtils.getTimestampFormat3()));
        }
        setL7Title("event.sp.bulk.removed.title");
        setL7Description("event.sp.bulk.removed.text", StringUtils.join(spNames, ","));
        // The ids are taken from the same list as the labels, so the stored ids and the text cover
        // the same savepoints.
        this.spIds = CommonUtils.extractIdsToList(savepoints);
    }

    public List<Long> getSpIds() {
        return spIds;
    }
}
