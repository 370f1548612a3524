/*
 * Base class for tree-shaped entities. It stores a parent id, a depth and a typed list of child
 * nodes.
 */
package com.miretec.oauth.domain.raw;

import java.util.List;

/**
 * @Description 基础树形结构
 **/
public abstract class TreeDomain<T extends TreeDomain<T>> extends Domain {
    private String parentId;

    private Integer depth;

    /**
     * This list is null until it is set. The getter returns the stored reference itself, not a
     * copy.
     */
    private List<T> children;

    public String getParentId() {
        return parentId;
    }

    public Integer getDepth() {
        return depth;
    }

    public List<T> getChildren() {
        return children;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    public void setChildren(List<T> children) {
        this.children = children;
    }
}
