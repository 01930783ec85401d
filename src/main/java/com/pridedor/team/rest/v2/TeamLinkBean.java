/*
 * JAXB bean named "link" that carries a team link across the REST boundary. It is built from a
 * TeamLink, exposes id, scope type, scope, team id and team name as attributes, and toLink turns
 * the scope back into a TeamLink. The deprecated type attribute mirrors scopeType.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.service.link.TeamLinkImpl;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="link")
public class TeamLinkBean
{
	@XmlAttribute
	private int id;
	
	/**
	 * @deprecated Use<code>scopeType</code>
	 */
	@Deprecated
	@XmlAttribute
	private TeamLink.Type type;
	
	@XmlAttribute
	private TeamLink.Type scopeType;
	
	@XmlAttribute
	private long scope;
	
	@XmlAttribute
	private int teamId;
	
	@XmlAttribute
	private String teamName;


    /**
     * Sample for documentation: a project link with scope 10010 and team 3, leaving id, team name
     * and the deprecated type at their defaults.
     */
    public static final TeamLinkBean DOC_EXAMPLE = createDocExample();
    private static TeamLinkBean createDocExample()
    {
        final TeamLinkBean teamLink = new TeamLinkBean();
        teamLink.setScopeType(TeamLink.Type.project);
        teamLink.setScope(10010);
        teamLink.setTeamId(3);
        return teamLink;
    }
	private TeamLinkBean()
	{ }

	/**
	 * Copies every property of the link; both type and scopeType receive the link's scope type, so
	 * clients reading either attribute see the same value.
	 */
	public TeamLinkBean(TeamLink link)
	{
        this.id = link.getId();
        this.type = link.getScopeType();
        this.scopeType = link.getScopeType();
        this.scope = link.getScope();
        this.teamId = link.getTeamId();
        this.teamName = link.getTeamName();
        this.type = link.getScopeType();
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public TeamLink.Type getScopeType()
	{
		return scopeType;
	}

	public void setScopeType(TeamLink.Type scopeType)
	{
		this.scopeType = scopeType;
	}

	public long getScope()
	{
		return scope;
	}

	public void setScope(int scope)
	{
		this.scope = scope;
	}

	public int getTeamId()
	{
		return this.teamId;
	}

	public void setTeamId(int teamId)
	{
		this.teamId = teamId;
	}

	public String getTeamName()
	{
		return this.teamName;
	}

	public void setTeamName(String teamName)
	{
		this.teamName = teamName;
	}

	/**
	 * Only scopeType and scope go into the new TeamLinkImpl; id, team id and team name stay on the
	 * bean.
	 */
	public TeamLink toLink()
	{
        return new TeamLinkImpl(scopeType, scope);
	}
}
