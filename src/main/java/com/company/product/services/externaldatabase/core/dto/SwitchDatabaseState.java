/*
 * Mutable status record for a database switch or migration: which kind of job it is, its lifecycle
 * state, a failure reason and the ProgressListener attached to it. Lombok supplies the private
 * non-final fields, the getters and toString, while the hand-written setters return this for
 * chaining.
 */
package com.company.product.services.externaldatabase.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
public class SwitchDatabaseState {

    public enum TYPE {
        SWITCH, MIGRATE
    }

    public enum STATE {
        ABSENT, RUNNING, FAILED, SUCCEEDED
    }

    TYPE type;

    STATE state;

    String failureReason;

    ProgressListener progressListener;

    public SwitchDatabaseState setType(TYPE type) {
        this.type = type;
        return this;
    }

    public SwitchDatabaseState setState(STATE state) {
        this.state = state;
        return this;
    }

    public SwitchDatabaseState setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public SwitchDatabaseState setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

}
