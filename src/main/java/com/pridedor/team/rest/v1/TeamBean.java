/*
 * Carries a team's fields for the v1 REST API as a JAXB-annotated bean, giving the lead as a user
 * key and the program as a name. The constructors fill it from a Team, and can add the lead and
 * the program as nested beans with avatars, or attach a list of team links. The no-argument
 * constructor and the setters build it field by field, as the two static sample beans do.
 */
package com.pridedor.team.rest.v1;

import com.pridedor.team.api.Program;
import com.pridedor.team.api.Team;
import com.pridedor.team.rest.v2.ProgramBean;
import com.pridedor.team.rest.v2.TeamLinkBean;
import com.pridedor.team.rest.v2.UserBean;
import com.pridedor.team.service.TeamsAvatarManager;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(
        name = "team"
)
public class TeamBean {
    @XmlAttribute
    private int id;
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String mission;
    @XmlAttribute
    private String summary;
    /**
     * Holds the lead's user key; it stays null when the team has no lead.
     */
    @XmlAttribute
    private String lead;
    /**
     * Holds only the program name; the nested program bean goes in teamProgram.
     */
    @XmlAttribute
    private String program;
    /**
     * teamProgram and leadUser are set only by the expanding constructor and stay null otherwise.
     */
    @XmlAttribute
    private ProgramBean teamProgram;
    @XmlAttribute
    private UserBean leadUser;
    @XmlElement
    private Collection<TeamLinkBean> teamLinks;
    /**
     * A Boolean, so it can stay null when no value is given.
     */
    @XmlAttribute
    private Boolean isPublic;

    public TeamBean(Team team) {
        this.id = team.getId();
        this.name = team.getName();
        this.summary = team.getSummary();
        this.mission = team.getMission();
        if(team.getTempoLead() != null) {
            this.lead = team.getTempoLead().getKey();
        }

        if(team.getProgram() != null) {
            this.program = team.getProgram().getName();
        }
        this.isPublic = team.getIsPublic();
    }

    /**
     * Each expansion needs both its flag and a non-null source; the nested program bean carries
     * the manager as a user bean with avatars, and null as its last argument.
     */
    public TeamBean(Team team, TeamsAvatarManager avatarManager, boolean expandLead, boolean expandProgram) {
        this(team);
        if(expandLead && team.getTempoLead() != null) {
            this.leadUser = new UserBean(team.getTempoLead(), avatarManager.getAvatarMap(team.getTempoLead()));
        }

        Program teamProgram = team.getProgram();
        if(expandProgram && teamProgram != null) {
            this.teamProgram = new ProgramBean(teamProgram.getId(), teamProgram.getName(), new UserBean(teamProgram.getTempoManager(), avatarManager.getAvatarMap(teamProgram.getTempoManager())), null);
        }

    }

    public TeamBean(Team team, TeamsAvatarManager avatarManager) {
        this(team, avatarManager, true, true);
    }

    /**
     * Attaches the team links without expanding the lead or the program.
     */
    public TeamBean(Team team, Collection<TeamLinkBean> teamLinks) {
        this(team);
        this.teamLinks = teamLinks;
    }

    /**
     * JAXB requires a no-argument constructor, and the sample beans below also start from it.
     */
    public TeamBean() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMission() {
        return this.mission;
    }

    public void setMission(String mission) {
        this.mission = mission;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLead() {
        return this.lead;
    }

    public void setLead(String lead) {
        this.lead = lead;
    }

    public UserBean getLeadUser() {
        return this.leadUser;
    }

    public ProgramBean getTeamProgram() {
        return this.teamProgram;
    }

    public Collection<TeamLinkBean> getTeamLinks() {
        return this.teamLinks;
    }

    public Boolean getIsPublic() {
        return this.isPublic;
    }

    public static final TeamBean DOC_EXAMPLE;
    public static final TeamBean DOC_EXAMPLE_EDIT;

    static {
        // Both samples leave id at 0 and isPublic null; the edit sample differs from the other
        // only by its mission.
        TeamBean example = new TeamBean();
        example.setName("Example Team");
        example.setSummary("This is a team");
        example.setLead("john");
        DOC_EXAMPLE = example;
        TeamBean editExample = new TeamBean();
        editExample.setName("Example Team");
        editExample.setSummary("This is a team");
        editExample.setLead("john");
        editExample.setMission("To be a good example");
        DOC_EXAMPLE_EDIT = editExample;
    }
}
