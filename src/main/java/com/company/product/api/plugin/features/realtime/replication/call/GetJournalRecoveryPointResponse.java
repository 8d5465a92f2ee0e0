/*
 * One page of recovery points returned by getJournalRecoveryPoint; totalCount is a separate boxed
 * value, not derived from the list size.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetJournalRecoveryPointResponse extends AbstractJsonResponse {
    private List<JournalRecoveryPoint> journalRecoveryPointList;
    private Integer totalCount;
}
