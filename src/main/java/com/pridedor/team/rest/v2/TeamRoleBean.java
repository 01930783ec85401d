/*
 * Carries a team role's id, name and default flag as an XML-bound body copied from a TeamRole, and
 * orders roles with the default role first, then by name.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.team.api.role.TeamRole;

import java.text.Collator;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "role")
public class TeamRoleBean implements Comparable<TeamRoleBean> {
    @XmlAttribute
    private int id;
    @XmlAttribute
    private String name;
    @XmlAttribute(name = "default")
    private boolean isDefault;

    public TeamRoleBean() {}

    public TeamRoleBean(TeamRole role) {
        this.id = role.getId();
        this.name = role.getName();
        this.isDefault = role.isDefault();
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean getDefault() {
        return isDefault;
    }

    /**
     * Returns -1 whenever this role is default, without looking at o; otherwise names decide, with
     * a null name before any non-null one and the rest compared by the default-locale Collator.
     */
    @Override
    public int compareTo(final TeamRoleBean o) {
        if (this.isDefault) return -1;
        if (o.isDefault) return 1;
        return compareWithNull(name, o.getName());
    }

    private int compareWithNull(String s1, String s2) {
        if (s1 == null && s2 == null) return 0;
        if (s1 != null && s2 == null) return 1;
        if (s1 == null) return -1;
        return Collator.getInstance().compare(s1, s2);
    }
}
