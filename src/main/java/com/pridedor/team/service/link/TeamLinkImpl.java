/*
 * Mutable value object for a link between a team and a scope, where a scope is a type plus a
 * numeric id (in the service, project or board). It holds the link id, the scope type and id, and
 * the owning team's id and name, all exposed through the TeamLink getters with matching setters.
 * The nested Builder collects the same five values and build() hands them to the full constructor.
 * The two shorter constructors leave unset numbers at 0 and teamName null.
 */
package com.pridedor.team.service.link;

import com.pridedor.team.api.link.TeamLink;

public class TeamLinkImpl implements TeamLink {

	/**
	 * TeamLink attributes
	 */
	private int linkId;

	/**
	 * Says what kind of entity the scope id refers to; the service compares it with Type.project
	 * and Type.board.
	 */
	private Type scopeType;

	private long scope;

	private int teamId;

	private String teamName;

	/**
	 * linkId and teamId stay 0 and teamName stays null until set.
	 */
	public TeamLinkImpl(Type scopeType, long scope) {
		this.scopeType = scopeType;
		this.scope = scope;
	}	

	/**
	 * Only the type is set, so scope is 0 as well as the fields left unset by the two-argument
	 * constructor.
	 */
	public TeamLinkImpl(Type scopeType) {
		this.scopeType = scopeType;
	}

	public TeamLinkImpl(int linkId, Type scopeType, long scope, int teamId,
			String teamName) {
		super();
		this.linkId = linkId;
		this.scopeType = scopeType;
		this.scope = scope;
		this.teamId = teamId;
		this.teamName = teamName;
	}

	@Override
	public int getId() {
		return linkId;
	}

	public void setId(int linkId) {
		this.linkId = linkId;
	}

	@Override
	public Type getScopeType() {
		return scopeType;
	}

	public void setScopeType(Type scopeType) {
		this.scopeType = scopeType;
	}

	@Override
	public long getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}
	
	@Override
	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}

	@Override
	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String name) {
		this.teamName = name;
	}

	/**
	 * Its constructor already takes every value, so the fluent methods only replace individual
	 * values before build().
	 */
	public static class Builder {
		private int linkId;

		private Type scopeType;

		private long scope;

		private int teamId;

		private String teamName;

		public Builder(int linkId, Type scopeType, long scope, int teamId,
				String teamName) {
			this.linkId = linkId;
			this.scopeType = scopeType;
			this.scope = scope;
			this.teamId = teamId;
			this.teamName = teamName;
		}

		public Builder linkId(int linkId) {
			this.linkId = linkId;
			return this;
		}

		public Builder scopeType(Type scopeType) {
			this.scopeType = scopeType;
			return this;
		}

		public Builder scope(long scope) {
			this.scope = scope;
			return this;
		}

		public Builder teamId(int teamId) {
			this.teamId = teamId;
			return this;
		}
		
		public Builder teamName(String teamName) {
			this.teamName = teamName;
			return this;
		}

		/**
		 * Creates a new instance from the current values on each call, so later changes to the
		 * builder do not alter links already built.
		 */
		public TeamLink build() {
			return new TeamLinkImpl(linkId, scopeType, scope, teamId,
					teamName);
		}
	}
}
