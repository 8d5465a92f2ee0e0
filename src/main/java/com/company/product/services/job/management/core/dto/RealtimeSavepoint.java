/*
 * Holds one savepoint record in four mutable fields: a boxed time, a name, an app-aware int and a
 * journal extent id. Each setter returns the same instance, so one expression can fill every
 * field.
 */
package com.company.product.services.job.management.core.dto;

public class RealtimeSavepoint {
        /**
         * Boxed, so getTime returns null until setTime is called. The int fields default to 0
         * instead.
         */
        private Long time;
        private String name;
        private int appAware;
        private int journalExtentId;

        public Long getTime() {
            return time;
        }

        public String getName() {
            return name;
        }

        public int getAppAware() {
            return appAware;
        }

        public int getJournalExtentId() {
            return journalExtentId;
        }

        public RealtimeSavepoint setTime(Long time) {
            this.time = time;
            return this;
        }

        public RealtimeSavepoint setName(String name) {
            this.name = name;
            return this;
        }

        public RealtimeSavepoint setAppAware(int appAware) {
            this.appAware = appAware;
            return this;
        }

        public RealtimeSavepoint setJournalExtentId(int journalExtentId) {
            this.journalExtentId = journalExtentId;
            return this;
        }
    }
