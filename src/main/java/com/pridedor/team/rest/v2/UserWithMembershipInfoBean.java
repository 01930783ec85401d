/*
 * Extends UserBean with a user's team memberships, conflicting memberships and holiday and
 * workload scheme ids, and sorts beans by display name using the locale given at construction.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.platform.api.user.TempoUser;

import java.net.URI;
import java.text.Collator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class UserWithMembershipInfoBean extends UserBean implements Comparable<UserWithMembershipInfoBean> {

    @XmlElement
    private List<TeamMembershipBean> memberships;

    @XmlAttribute
    private int holidaySchemeId;

    @XmlAttribute
    private int workloadSchemeId;

    @XmlElement
    private List<TeamMembershipBean> conflictingMemberships;

    /**
     * The locale has no JAXB annotation and is used only by compareTo.
     */
    private Locale locale;

    public UserWithMembershipInfoBean(final TempoUser user, final Map<String, URI> avatar, final List<TeamMembershipBean> memberships, final int holidaySchemeId, final int workloadSchemeId, final Locale locale, final List<TeamMembershipBean> conflictingMemberships) {
        super(user, avatar);
        this.memberships = memberships;
        this.holidaySchemeId = holidaySchemeId;
        this.workloadSchemeId = workloadSchemeId;
        this.locale = locale;
        this.conflictingMemberships = conflictingMemberships;
    }

    @Override
    public int compareTo(final UserWithMembershipInfoBean o) {
        // The collator uses this bean's locale, not the other bean's. PRIMARY strength ignores
        // case and accents, so "Émile" and "emile" compare as equal.
        Collator coll = Collator.getInstance(locale);
        coll.setStrength(Collator.PRIMARY);

        return coll.compare(this.getDisplayName(), o.getDisplayName());
    }
}
