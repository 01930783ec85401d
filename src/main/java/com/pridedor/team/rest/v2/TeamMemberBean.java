/*
 * JAXB bean named "member" describing one team member: who the member is, their membership in the
 * team, the groups listed for the user and a showDeactivate flag. The deprecated memberBean and
 * membershipBean elements repeat member and membership, and the setters keep each pair in step.
 * Members sort with compareTo: groups by display name, users by name and display name, adjusted by
 * a weight for membership status.
 */
package com.pridedor.team.rest.v2;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.service.role.TeamRoleImpl;

import java.io.Serializable;
import java.text.Collator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "member")
public class TeamMemberBean implements Comparable<TeamMemberBean>, Serializable
{
	@XmlAttribute
	private int id;
	@XmlAttribute
	private MemberBean member;
	@Deprecated
	@XmlElement
	private MemberBean memberBean;
	@XmlAttribute
	private TeamMembershipBean membership;
	@Deprecated
	@XmlElement
	private TeamMembershipBean membershipBean;
	@XmlAttribute
	private List<String> groupForUser;
	@XmlAttribute
	private boolean showDeactivate;

    /**
     * Sample for documentation: the fields are assigned directly rather than through the setters,
     * so the deprecated memberBean and membershipBean stay null in the sample.
     */
    public static final TeamMemberBean DOC_EXAMPLE = createDocExample();
	 private static TeamMemberBean createDocExample() {
        final TeamMemberBean teamMember = new TeamMemberBean();
        MemberBean member = new MemberBean();
        member.setName("john");
        member.setType(TeamMember.Type.USER);
        teamMember.member = member;
        TeamMembershipBean teamMembership = new TeamMembershipBean();
        TeamRoleBean teamRole = new TeamRoleBean(new TeamRoleImpl(4,null,false));
        teamMembership.setRole(teamRole);
        teamMembership.setDateFrom("05/Dec/2013");
        teamMembership.setDateTo("04/Jan/2014");
        teamMembership.setAvailability("100");
        teamMembership.setTeamId(2);
        teamMember.membership = teamMembership;
        return teamMember;
    }

    public TeamMemberBean()
	{ }

    public int getId() {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public MemberBean getMember()
    {
        return member;
    }

    /**
     * Writes the same object to the deprecated memberBean so both attributes serialize alike.
     */
    public void setMember(MemberBean member)
    {
        this.member = member;
        this.memberBean = member;
    }

    public TeamMembershipBean getMembership()
    {
        return membership;
    }

    /**
     * Like setMember, fills the deprecated membershipBean with the same object.
     */
    public void setMembership(TeamMembershipBean membership)
    {
        this.membership = membership;
        this.membershipBean = membership;
    }

    public List<String> getGroupForUser() {
        return groupForUser;
    }

    /**
     * Stores a new ArrayList copy, so later changes to the caller's list do not reach the bean.
     */
    public void setGroupsForUser(List<String> groupForUser) {
        this.groupForUser = Lists.newArrayList(groupForUser);
    }

    public boolean isShowDeactivate() {
        return showDeactivate;
    }

    public void setShowDeactivate(boolean showDeactivate) {
        this.showDeactivate = showDeactivate;
    }

    /**
     * The branch depends only on this member's type. Groups compare display names with a
     * default-locale Collator. Users compare name, then display name, then add weight(other
     * status) minus weight(this status). With equal names, this member "active" (2000) and the
     * other "future" (3000), the result is 0 + 1000, so this member sorts after the future one.
     */
    @Override
    public int compareTo(TeamMemberBean o) 
    {
        if (TeamMember.Type.GROUP.equals(this.getMember().getType()))
        {
            return Collator.getInstance().compare(member.getDisplayName(), o.member.getDisplayName());
        }
        else
        {
            int statusWeight = getStatusWeight(o.getMembership().getStatus()) - getStatusWeight(this.getMembership().getStatus());
            return ComparisonChain.start()
                .compare(member.getName(), o.member.getName(), Collator.getInstance())
                .compare(member.getDisplayName(), o.member.getDisplayName(), Collator.getInstance())
                .result()
                + statusWeight;
        }
    }
 /**
  * Maps a status to a weight: "future" 3000, "active" 2000, "past" 1000, and anything else, null
  * included, 0.
  */
 private int getStatusWeight(final String status) {
        if("future".equals(status))
            return 3000;
        else if("active".equals(status))
            return 2000;
        else if("past".equals(status))
            return 1000;
        return 0;
    }
}
