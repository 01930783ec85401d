/*
 * Shared constants for the team service: string keys for fields and request parameters, negative
 * result codes for invalid input, custom field and admin web item keys, and a sentinel date. The
 * private constructor keeps the class from being instantiated outside itself.
 */
package com.pridedor.team.service.util;

import java.util.Date;

import org.joda.time.LocalDate;

public class TeamsConstants {
    private TeamsConstants(){}
	
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String ROLE_FIELD = "role";
    public static final String FROM_DATE_FIELD = "dateFrom";
    public static final String TO_DATE_FIELD = "dateTo";
	public static final String AVAILABILITY_FIELD = "availability";
	public static final String LEAD_FIELD = "lead";
	public static final String PAST_TEAM_MEMBER = "past";
	public static final String FUTURE_TEAM_MEMBER = "future";
	public static final String ACTIVE_TEAM_MEMBER = "active";
	public static final String MEMBER_FIELD = "member";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String DATES = "dates";
    public static final String TEAMS = "teams";
    public static final String PROGRAM = "program";
	public static final String PROJECTS = "projects";
	/**
	 * The default availability is the string 100, not an int, so code comparing or parsing it must
	 * treat it as text.
	 */
	public static final String DEFAULT_AVAILABILITY = "100";
	public static final String USERNAME = "username";
	public static final String USER_FIELD = "user";
	/**
	 * The three error codes are distinct negative ints, so each can be told apart from the others
	 * and from any zero or positive value.
	 */
	public static final int INVALID_ROLE = -2;
	public static final int WRONG_AVAILABILITY_FORMAT = -1;
    public static final int INVALID_SCHEME = -3;

	public static final String HOLIDAY_SCHEME_FIELD = "holidayScheme";
	public static final String WORKLOAD_SCHEME_FIELD = "workloadScheme";
	
	/**
	 * Sentinel date built from the instant one millisecond before the Unix epoch; Joda converts it
	 * in the default time zone, so the calendar day it holds follows that zone.
	 */
	public static final LocalDate DATE_INVALID_FORMAT = new LocalDate(new Date(-1));
    public static final String TEAM_CUSTOMFIELD_KEY = "com.pridedor.tempo-teams:team.customfield";
	public static final String TEAM_CUSTOMFIELD_INHERIT = "INHERIT";
	public static final String TEAM_SEARCHER_CUSTOMFIELD = "com.pridedor.tempo-teams:team.searcher";
	
	// custom field constants
	public static final String TEAM_CUSTOMFIELD = "com.pridedor.tempo-teams:team.customfield";
	public static final String TEAM_CUSTOM_FIELD_NAME = "Team";
	public static final String TEAM_ROLE_CUSTOM_FIELD = "com.pridedor.tempo-teams:team.role.customfield";
	public static final String TEAM_ROLE_SEARCHER_CUSTOM_FIELD= "com.pridedor.tempo-teams:team.role.searcher";
	public static final String FIELD_NAME = "fieldName";
	
	public static final String TEAMS_ADMIN_WEB_SECTION_KEY = "tempo_teams_admin";
	public static final String TEAM_ADMIN_CONFIG_WEB_ITEM_KEY = "tempo_teams_config";
	
	public static final String EXPAND_LEAD_USER = "leaduser";
	public static final String EXPAND_TEAM_PROGRAM = "teamprogram";

}
