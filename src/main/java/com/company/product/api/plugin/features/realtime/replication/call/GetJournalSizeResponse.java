/*
 * Returned by getJournalSize; the size sits one level down, so a caller reads
 * getJournalSize().getJournalSize(), and either level can be null.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetJournalSizeResponse extends AbstractJsonResponse {
    private JournalSize journalSize;

    /**
     * The space the journal takes, in bytes.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    public static class JournalSize {
        private Long journalSize;
    }
}
