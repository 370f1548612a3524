/*
 * Represents a node in an organization tree by adding a short name and an OrgAttribute kind to the
 * parent id, depth and children links it inherits.
 */
package com.miretec.oauth.domain.raw;

import com.miretec.oauth.domain.enums.OrgAttribute;

/**
 * Passing itself as the type argument makes getChildren return a List of Organization, so no cast
 * is needed.
 */
public class Organization extends TreeDomain<Organization> {

    private String simpleName;

    private OrgAttribute attribute;

    public String getSimpleName() {
        return simpleName;
    }

    public OrgAttribute getAttribute() {
        return attribute;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public void setAttribute(OrgAttribute attribute) {
        this.attribute = attribute;
    }
}
