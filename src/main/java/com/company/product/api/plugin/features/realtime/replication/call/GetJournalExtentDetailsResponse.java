/*
 * Carries a single JournalExtent, where GetJournalExtentsResponse carries a list of them; the
 * extent is null until set.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetJournalExtentDetailsResponse extends AbstractJsonResponse {
    private JournalExtent journalExtent;
}
