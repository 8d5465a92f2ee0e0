/*
 * Holds a Joda DateTime paired with a long size; both setters return the instance, so a value can
 * be built in one chained expression.
 */
package com.company.product.services.backup.object.dto;

import org.joda.time.DateTime;

public class BackupSizeInfo {
    private DateTime date;
    private long size;

    public DateTime getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public BackupSizeInfo setDate(DateTime date) {
        this.date = date;
        return this;
    }

    public BackupSizeInfo setSize(long size) {
        this.size = size;
        return this;
    }
}
