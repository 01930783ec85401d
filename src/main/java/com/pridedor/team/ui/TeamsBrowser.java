/*
 * Backs a team-browsing page. doDefault turns away anonymous users, loads the page's web resources
 * for the current section, and runs a team search. The search is filtered by the member, lead,
 * program and text parameters bound through the setters. The matching teams are kept sorted and
 * passed to the web-fragment service to render the chosen section, while getters expose links,
 * counts and the active filters to the view. Setting lead or members also records each named user
 * in the logged-in user's search history, which getRecentUsers reads back. Because teams is filled
 * only by doDefault, the section HTML and the team count depend on that call having run first.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamManager;
import com.pridedor.team.buildinfo.BuildInfo;
import com.pridedor.team.service.TeamSearchService;
import com.pridedor.team.spi.webfragment.TeamsWebfragments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class TeamsBrowser extends JiraWebActionSupport {

    private final TeamSearchService teamSearchService;
    private final TeamManager teamManager;
    private final TeamsWebfragments teamsWebfragments;
    private final PageBuilderService pageBuilderService;
    private final UserHistoryManager userHistoryManager;
    private final UserRepository userRepository;
    private final TempoPermissionManager tempoPermissionManager;
    private final ProgramService programService;

    /**
     * Defaults to overview, and also forms the suffix of the section-specific resource context
     * required in doDefault.
     */
    private String section = "overview";
    private Collection<Team> teams; 
    private String text;
    private String[] lead;
    private String[] members;
    private Integer[] programs;
    private boolean active = true;

    /**
     * History category under which searched-for users are stored and read back, keeping these
     * entries apart from other user history.
     */
    public static final UserHistoryItem.Type userHistoryType = new UserHistoryItem.Type("teamSearch");
    
    public TeamsBrowser(TeamSearchService teamSearchService, PageBuilderService pageBuilderService, TeamManager teamManager, TeamsWebfragments teamsWebfragments, 
    		UserHistoryManager userHistoryManager, UserRepository userRepository, TempoPermissionManager tempoPermissionManager, ProgramService programService) {
    	this.teamSearchService = teamSearchService;
    	this.teamManager = teamManager;
        this.teamsWebfragments = teamsWebfragments;
        this.pageBuilderService = pageBuilderService;
        this.userHistoryManager = userHistoryManager;
        this.userRepository = userRepository;
        this.tempoPermissionManager = tempoPermissionManager;
        this.programService = programService;
    }
    
    @Override
    public String doDefault() throws Exception {
    	// Returning here skips both resource loading and the search, so teams stays null.
    	if (!isAllowedAccess()) return "permissionviolation";
    	pageBuilderService.assembler().resources().requireContext("tempo.teams.browse");
        // Example: with section "members" the context required is
        // tempo.teams.browse.section.members.
        pageBuilderService.assembler().resources().requireContext("tempo.teams.browse.section." + section);
        // The tree set orders teams by their natural ordering and drops any that compare equal.
        teams = Sets.newTreeSet(getTeamsForView());
        return SUCCESS;
    }
    
    private void storeUser(ApplicationUser user, String userName) {
    	// Looks the user up by name; a name that resolves to no user is not recorded.
    	ApplicationUser storedUser = JiraUserUtils.toApplicationUser(userRepository.getUserByName(userName));
    	if(storedUser != null) userHistoryManager.addUserToHistory(userHistoryType, user, storedUser);
    }
    
    public List<ApplicationUser> getRecentUsers() {
    	List<ApplicationUser> results = new ArrayList<>();
    	// History is kept per logged-in user, and each item's entity id is treated as a user key.
    	List<UserHistoryItem> userHistoryItems = userHistoryManager.getHistory(userHistoryType, getJiraServiceContext().getLoggedInApplicationUser());
    	for (UserHistoryItem userHistoryItem : userHistoryItems) {
    		ApplicationUser user = JiraUserUtils.toApplicationUser(userRepository.getUserByKey(userHistoryItem.getEntityId()));
    		if (user != null) {
    			results.add(user);
    		} 
    		// Caps the list at 15 resolved users. Keys that no longer resolve are skipped without
    		// counting, so if the 3rd of 20 entries is unresolvable, the loop stops after the
    		// 16th.
    		if (results.size() >= 15) { 
    			break;
    		}
    	}
    	return results;
    }
    
    public int getMembersLength() {
        return members.length;
    }

    public int getLeadsLength() {
        return lead.length;
    }
    


    public boolean isAllowedAccess() {
        return getLoggedInUser() != null;
    }
    
    public Collection<Team> getMyTeams() {
    	// Merges the teams the user belongs to with those the user leads, so a team in both
    	// appears once.
    	Set<Team> myTeams = Sets.newTreeSet();
		myTeams.addAll(teamManager.getTeamsForUser(getLoggedInUser()));
		myTeams.addAll(teamManager.getTeamsWhereUserIsLead(getLoggedInUser()));
		return myTeams;
    }
    
    public Collection<Program> getSelectedPrograms() {
    	ServiceOutcome<Collection<Program>> outcome = programService.getPrograms();
    	if (outcome.isValid()) {
	    	// With no program filter the id list is empty, so nothing is selected.
	    	List<Integer> programIds = programs != null ? Lists.newArrayList(programs) : new ArrayList<Integer>();
	    	if(!outcome.getReturnedValue().isEmpty()) {
	    		// Returns a filtered view of the programs whose id was requested; e.g. requested
	    		// ids 3 and 7 against programs 1, 3 and 5 yield only program 3. An invalid outcome
	    		// or an empty program list falls through to an empty list.
	    		return Collections2.filter(outcome.getReturnedValue(), program -> programIds.contains(program.getId()));
	    	}
    	}
    	return Lists.newArrayList();
    }

    private Iterable<Team> getTeamsForView() {
        // Passes null rather than an empty list when no program filter was submitted; text comes
        // from the searchContain parameter.
        return teamSearchService.getTeamsForSearch(members, lead,
        		programs == null ? null : Lists.newArrayList(programs),
                text).getReturnedValue();
    }

    public String getSectionHtml() {
        return teamsWebfragments.getTeamsSectionHtml("tempo.teams.browse", section, teams);
    }

    public List<SimpleLink> getSectionLinks() {
        return teamsWebfragments.getTeamsSectionLinks("tempo.teams.browse");
    }
    
    public List<SimpleLink> getConfigureLinks() {
        return teamsWebfragments.getTeamsConfigureLinks();
    }
    

    public String getSearchContain() {
        return text;
    }
    
    public void setSearchContain(String text) {
    	this.text = text;
    }
    public String getSection() {
        return section;
    }
    public void setSection(String section) {
        this.section = section;
    }
    
    public Avatar.Size getSmallSize() {
        return Avatar.Size.SMALL;
    }
    
    public String[] getLead() {
    	return lead;
    }
    
    public void setLead(String[] lead) {
    	// Each lead name is recorded in the logged-in user's search history before the filter is
    	// stored.
    	for(String l : lead) storeUser(getJiraServiceContext().getLoggedInApplicationUser(), l);
    	this.lead = lead;
   	}
    
    public String[] getMembers() {
    	return members;
    }
    
    public void setMembers(String[] members) {
    	// Each member name is likewise recorded in the search history, which feeds getRecentUsers.
    	for(String member : members) storeUser(getJiraServiceContext().getLoggedInApplicationUser(), member);
    	this.members = members;
    }
    
    public Integer[] getPrograms() {
    	return programs;
    }
    
    public void setPrograms(Integer[] programs) {
    	this.programs = programs;
    }
    
    public Boolean getActive() {
    	return active;
    }
    
    public void setActive(Boolean active) {
    	this.active = active;
    }
    
    public boolean hasManageTeamsPermission() {
        // Checks the global team-administrator permission for the logged-in user.
        return tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", getLoggedInUser());
    }
    
    public static boolean isMilestoneVersion() {
    	return BuildInfo.isMilestoneVersion();
    }
    public int getNumberOfTeams(){
		return teams.size();
	}
}
