/*
 * Represents one team member for the REST layer, built from raw values, from a group membership or
 * from a user membership. Each constructor fills the same attributes from a different source and
 * stores the member type as a string so it serializes as text. Setters let callers adjust the bean
 * afterwards. The message attribute has no constructor input and is set only through setMessage.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.member.TeamMember;

import java.net.URI;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

public class MemberBean {

    @XmlAttribute
    private int teamMemberId;

    @XmlAttribute
    private String name;

    @XmlAttribute(name = "displayname")
    private String displayName;

    @XmlAttribute(name = "type")
    private String type;

    @XmlAttribute
    private Map<String, URI> avatar;

    @XmlAttribute
    private boolean activeInJira;

    @XmlAttribute
    private String message;

    @XmlAttribute
    private String key;

    public MemberBean() {}

    public MemberBean(int id, String name, String displayName, TeamMember.Type type, Map<String, URI> avatar,
            boolean activeInJira) {
        this.teamMemberId = id;
        this.name = name;
        this.displayName = displayName;
        this.type = type.toString();
        this.avatar = avatar;
        this.activeInJira = activeInJira;
    }

    /**
     * Group members use the member name for both name and displayName and always report type
     * GROUP. They count as active in Jira only when the group argument is non-null, and the key
     * comes from the membership record rather than the group.
     */
    public MemberBean(TempoGroup group, TeamMember member, Map<String, URI> avatarMap) {
        this.teamMemberId = member.getId();
        this.name = member.getMemberName();
        this.displayName = member.getMemberName();
        this.type = TeamMember.Type.GROUP.toString();
        this.avatar = avatarMap;
        this.activeInJira = group != null;
        this.key = member.getUserKey();
    }

    /**
     * User members take name, display name, active flag and key from the user, but take the type
     * from the membership record.
     */
    public MemberBean(TempoUser user, TeamMember member, Map<String, URI> avatarMap) {
        this.teamMemberId = member.getId();
        this.name = user.getUsername();
        this.displayName = user.getDisplayName();
        this.type = member.getType().toString();
        this.avatar = avatarMap;
        this.activeInJira = user.isActive();
        this.key = user.getKey();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Converts the stored string back with valueOf, so this only works when the type's toString
     * text matches a constant name. A bean from the no-arg constructor whose type was never set
     * throws here.
     */
    public TeamMember.Type getType() {
        return TeamMember.Type.valueOf(type);
    }

    public void setType(TeamMember.Type type) {
        this.type = type.toString();
    }

    public Map<String, URI> getAvatar() {
        return avatar;
    }

    public void setAvatar(Map<String, URI> avatar) {
        this.avatar = avatar;
    }

    public boolean isActiveInJira() {
        return activeInJira;
    }

    public void setActiveInJira(boolean activeInJira) {
        this.activeInJira = activeInJira;
    }

    public int getTeamMemberId() {
        return teamMemberId;
    }

    public void setTeamMemberId(int teamMemberId) {
        this.teamMemberId = teamMemberId;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
