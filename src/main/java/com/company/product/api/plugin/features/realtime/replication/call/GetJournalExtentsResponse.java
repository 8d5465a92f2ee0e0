/*
 * Returned by getJournalExtents; the list is null until set, so a null list is not the same as an
 * empty one.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetJournalExtentsResponse extends AbstractJsonResponse {
    private List<JournalExtent> journalExtentList;
}
