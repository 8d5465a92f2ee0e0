/*
 * A node of an in-memory tree that carries a vid, an Identifiable payload, a list of child nodes
 * and a back link to its parent. Links are not maintained in both directions: setting children
 * does not set each child's parentNode, so callers must set both sides.
 */
package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.core.model.Identifiable;

import java.util.List;

public class TreeNodeDto {
    private String vid;
    private Identifiable node;
    private List<TreeNodeDto> children;
    /**
     * Null for a root node, or for any node whose parent was never assigned.
     */
    private TreeNodeDto parentNode;

    public String getVid() {
        return vid;
    }

    public TreeNodeDto setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public Identifiable getNode() {
        return node;
    }

    public TreeNodeDto setNode(Identifiable node) {
        this.node = node;
        return this;
    }

    public List<TreeNodeDto> getChildren() {
        return children;
    }

    public TreeNodeDto setChildren(List<TreeNodeDto> children) {
        this.children = children;
        return this;
    }

    public TreeNodeDto getParentNode() {
        return parentNode;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be part of a setter chain.
     */
    public void setParentNode(TreeNodeDto parentNode) {
        this.parentNode = parentNode;
    }
}
