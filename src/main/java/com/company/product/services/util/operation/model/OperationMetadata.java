/*
 * Pairs an operation with optional context: a vid and the target's type and id. The one-argument
 * constructor leaves all three null, so readers of getVid, getTargetType and getTargetId must
 * handle null.
 */
package com.company.product.services.util.operation.model;

import com.company.product.services.core.model.HasTypeId;

public class OperationMetadata {

    private Operation operation;
    private String vid;
    private HasTypeId targetType;
    /**
     * A boxed Long, so an absent target stays null rather than becoming zero.
     */
    private Long targetId;

    public OperationMetadata(Operation operation) {
        this.operation = operation;
    }

    public OperationMetadata(Operation operation, String vid, HasTypeId targetType, Long targetId) {
        this.operation = operation;
        this.vid = vid;
        this.targetType = targetType;
        this.targetId = targetId;
    }

    public Operation getOperation() {
        return operation;
    }

    public HasTypeId getTargetType() {
        return targetType;
    }

    public Long getTargetId() {
        return targetId;
    }

    public String getVid() {
        return vid;
    }

}
