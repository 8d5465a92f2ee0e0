/*
 * Answer to a removal-list request. Both fields are final and set once by the constructor, and
 * Lombok adds only getters, so neither field can be reassigned after creation.
 */
package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.Getter;
import org.joda.time.DateTime;

/**
 * The backup objects or savepoints a bulk removal would take, and how many uncorrupted savepoints
 * the repository holds.
 */
@Getter
public class CollectRemoveListResponseDto {
    /**
     * Stored as passed in, not copied, so a caller that keeps the same list sees any later change
     * to it. There is no null check, so a null list is kept and returned as null.
     */
    private final List<ItemInfo> items;
    private final int uncorruptedSavepointCount;

    public CollectRemoveListResponseDto(List<ItemInfo> items, int uncorruptedSavepointCount) {
        this.items = items;
        this.uncorruptedSavepointCount = uncorruptedSavepointCount;
    }

    /**
     * One item to remove: its vid, the vid of its parent, a name and a date.
     */
    @Getter
    public static class ItemInfo {
        private final String vid;
        private final String parentVid;
        private final String name;
        private final DateTime date;

        /**
         * Stores all four values without any check, so any of them may be null.
         */
        public ItemInfo(String vid, String parentVid, String name, DateTime date) {
            this.vid = vid;
            this.parentVid = parentVid;
            this.name = name;
            this.date = date;
        }
    }
}
