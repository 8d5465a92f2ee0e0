/*
 * Base class of workflow actions. It holds a final type name, set once by the subclass
 * constructor, plus an id and an index. Its setters return this typed as the base class, and
 * subclasses override them to return their own type.
 */
package com.company.product.api.services.util.expert.automation.dto;

/**
 * An action of an automation workflow. The "type" attribute names the concrete action, so that
 * incoming JSON is read into the right class.
 */
public abstract class AutomationWorkflowActionDto {
    private final String type;
    private Long id;
    private Integer index;

    protected AutomationWorkflowActionDto(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public AutomationWorkflowActionDto setId(Long id) {
        this.id = id;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public AutomationWorkflowActionDto setIndex(Integer index) {
        this.index = index;
        return this;
    }
}
