/*
 * Makes sure the instance ends up with a locked, global Team custom field of the plugin's
 * team.customfield type; the task's minor build number is 8. doUpgrade picks one of three cases
 * from the fields of that type. A single global field is reset to "Team" with the localized
 * description and team searcher, then locked. With no field, a new locked one is created. In every
 * other case, issues are first grouped by the team id in the old fields, and those fields are
 * unlocked, renamed as deprecated and removed from screens. Then a new locked field is created and
 * each grouped issue gets its team written to it.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.sal.api.message.Message;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.TeamCustomFieldService;
import com.pridedor.team.api.TeamManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;

public class UpgradeTask08AddTeamCustomField extends UpgradeTeams {

    private final CustomFieldManager customFieldManager;
    private final SearchService searchService;
    private final UserAuthenticationContext authContext;
    private final FieldScreenManager fieldScreenManager;
    private final TeamManager teamManager;
    private final TeamCustomFieldService teamCustomFieldService;
    private final I18nResources i18nResources;

    public UpgradeTask08AddTeamCustomField(ActiveObjects ao, CustomFieldManager customFieldManager,
            SearchService searchService, UserAuthenticationContext authContext,
            FieldScreenManager fieldScreenManager,
            TeamManager teamManager, TeamCustomFieldService teamCustomFieldService, I18nResources i18nResources) {
        super(ao);
        this.customFieldManager = customFieldManager;
        this.searchService = searchService;
        this.authContext = authContext;
        this.fieldScreenManager = fieldScreenManager;
        this.teamManager = teamManager;
        this.teamCustomFieldService = teamCustomFieldService;
        this.i18nResources = i18nResources;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 8;
    }

    @Override
    public String getShortDescription() {
        return "Add Team Customfield by default and restore after our own rules";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {

        // Refreshes the manager's field state before the field list is read below.
        customFieldManager.refresh();

        ManagedConfigurationItemService managedConfigurationItemService = ComponentAccessor.getComponent(ManagedConfigurationItemService.class);

        List<CustomField> installedFields = getAllTeamCustomFields();
        // Two fields of the type, or one field limited to some projects, fall through to the
        // migration branch.
        if (installedFields.size() == 1 && installedFields.get(0).isGlobal()) {
            //if only one of our CF installed and installed for all projects, make sure its locked.
            CustomField installedField = installedFields.get(0);
            // The name is reset to "Team" whatever it was before.
            customFieldManager.updateCustomField(installedField.getIdAsLong(),
                    "Team",
                    i18nResources.getText("tempo-teams.customfield.description"),
                    customFieldManager.getCustomFieldSearcher("com.pridedor.tempo-teams:team.searcher"));
            lockCustomField(managedConfigurationItemService, installedField);
        } else if (installedFields.isEmpty()) {
            //if not there at all, create a new locked instance.
            createLockedCustomfield(managedConfigurationItemService);
        } else {
            //collect issues per team from the existing team customfields, deprecate those fields and migrate the values
            //to a new locked instance
            Map<Integer, List<Issue>> teamIdMap = collectIssuesAndDeprecateOldCFs(managedConfigurationItemService);
            // Created only after collection, because collectIssuesAndDeprecateOldCFs deprecates
            // every field of the type; a field created earlier would be deprecated too.
            createLockedCustomfield(managedConfigurationItemService);
            // Runs once the new field exists, since the values are written through
            // teamCustomFieldService.
            migrateIssuesToCF(teamIdMap);
        }

        return null;
    }

    /**
     * The managed item is not changed in place: the builder produces a new item with managed set
     * and access level LOCKED, and that item is stored.
     */
    private void lockCustomField(ManagedConfigurationItemService managedConfigurationItemService, CustomField customField) {
        ManagedConfigurationItem managedConfigurationItem = managedConfigurationItemService.getManagedCustomField(customField);
        managedConfigurationItem = managedConfigurationItem.newBuilder().setManaged(true).setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.LOCKED).build();
        managedConfigurationItemService.updateManagedConfigurationItem(managedConfigurationItem);
    }

    /**
     * Looks up each team id's name and skips the team when the name comes back empty, so its
     * issues get no value on the new field. Otherwise each issue is updated with one call.
     */
    private void migrateIssuesToCF(Map<Integer, List<Issue>> teamIdMap) {
        for (Map.Entry<Integer, List<Issue>> entry : teamIdMap.entrySet()) {
            Integer teamId = entry.getKey();
            List<Issue> issues = entry.getValue();

            String teamName = teamManager.getTeamName(teamId);
            if (!teamName.isEmpty()) {
                for (Issue issue : issues) {
                    updateTeamCFValue(teamId, issue);
                }
            }
        }
    }

    /**
     * Creates the "Team" field in the global context with a list holding a single null issue type,
     * which Jira treats as all issue types, then locks it. A GenericEntityException from the
     * creation ends the upgrade.
     */
    private void createLockedCustomfield(ManagedConfigurationItemService managedConfigurationItemService)
            throws GenericEntityException {
        log.info("Creating new Team Customfield");
        CustomField customField = customFieldManager.createCustomField("Team",
                i18nResources.getText("tempo-teams.customfield.description"),
                customFieldManager.getCustomFieldType("com.pridedor.tempo-teams:team.customfield"),
                customFieldManager.getCustomFieldSearcher("com.pridedor.tempo-teams:team.searcher"),
                Lists.<JiraContextNode>newArrayList(GlobalIssueContext.getInstance()),
                Lists.newArrayList((IssueType) null));
        lockCustomField(managedConfigurationItemService, customField);
    }

    /**
     * Handles each field of the team type in turn: it unlocks the field, finds every issue with a
     * value through a security-overriding search, and groups those issues by the numeric team id.
     * It then renames the field as deprecated and removes it from screens. One map serves all
     * fields, so issues from several old fields that carry the same team id end up in one list.
     */
    private Map<Integer, List<Issue>> collectIssuesAndDeprecateOldCFs(ManagedConfigurationItemService managedConfigurationItemService)
            throws SearchException {
        Map<Integer, List<Issue>> teamIdMap = Maps.newHashMap();
        for (CustomField customField : customFieldManager.getCustomFieldObjects()) {
            if ("com.pridedor.tempo-teams:team.customfield".equals(customField.getCustomFieldType().getKey())) {
                log.info("Working on : " + customField.getName());
                ManagedConfigurationItem managedCF = managedConfigurationItemService.getManagedCustomField(customField);
                // Removing the managed item means the old field is no longer locked once it is
                // deprecated.
                managedConfigurationItemService.removeManagedConfigurationItem(managedCF);

                Optional<TempoUser> authenticatedUser = authContext.findAuthenticatedUser();
                log.info("User searching: " + (authenticatedUser.isPresent() ? authenticatedUser.get().getUsername() : "no user"));
                // orNull passes null through when no user is authenticated. The same user value is
                // used both to parse and to run the query.
                ApplicationUser user = JiraUserUtils.toApplicationUser(authenticatedUser.orNull());
                // The search overrides security, so issues the current user cannot see are collected
                // too. "cf[<id>] != null" keeps only issues that have a value, whatever the name.
                SearchService.ParseResult parseResult = searchService.parseQuery(user, "cf[" + customField.getIdAsLong() + "] != null");
                // The unlimited pager filter returns every match in one result instead of a single
                // page.
                SearchResults searchResults = searchService.searchOverrideSecurity(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());

                for (Issue issue : searchResults.getIssues()) {
                    Object customFieldValue = issue.getCustomFieldValue(customField);
                    // Only values made entirely of digits are kept: "42" maps the issue to team
                    // 42, while "abc" or "" is skipped. A digit string beyond int range makes
                    // parseInt throw, which stops the upgrade.
                    if (customFieldValue != null && StringUtils.isNumeric(customFieldValue.toString())) {
                        int teamId = Integer.parseInt(customFieldValue.toString());
                        // Starts a list the first time a team id is seen and appends to it
                        // afterwards.
                        if (teamIdMap.containsKey(teamId)) {
                            teamIdMap.get(teamId).add(issue);
                        } else {
                            teamIdMap.put(teamId, Lists.newArrayList(issue));
                        }
                    }
                }
                // Keeps the description and searcher and appends a suffix to the name, so "Team"
                // becomes "Team[deprecated, this field is no longer being used]".
                customFieldManager.updateCustomField(customField.getIdAsLong(),
                        customField.getName() + "[deprecated, this field is no longer being used]",
                        customField.getDescription(),
                        customField.getCustomFieldSearcher());
                log.info("Customfield: " + customField.getName() + " has been deprecated");
                removeCFFromScreens(customField);
            }
        }
        return teamIdMap;
    }

    /**
     * Works in two passes. The first records, for each screen tab, the positions of the layout
     * items whose field id equals the custom field's string id. The second removes those items tab
     * by tab.
     */
    private void removeCFFromScreens(CustomField customField) {
        Map<FieldScreenTab, List<Integer>> tabsWithPositions = Maps.newHashMap();
        for (FieldScreen fieldScreen : fieldScreenManager.getFieldScreens()) {
            for (FieldScreenTab fieldScreenTab : fieldScreen.getTabs()) {
                for (FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenTab.getFieldScreenLayoutItems()) {
                    if (fieldScreenLayoutItem.getFieldId().equals(customField.getId())) {
                        if (tabsWithPositions.containsKey(fieldScreenTab)) {
                            tabsWithPositions.get(fieldScreenTab).add(fieldScreenLayoutItem.getPosition());
                        } else {
                            tabsWithPositions.put(fieldScreenTab, Lists.newArrayList(fieldScreenLayoutItem.getPosition()));
                        }
                    }
                }
            }
        }
        for (Map.Entry<FieldScreenTab, List<Integer>> entry : tabsWithPositions.entrySet()) {
            List<Integer> positions = entry.getValue();
            // Sorting and then walking from the end removes the highest position first, so a
            // removal cannot shift positions still waiting to be removed. For example, [5, 2]
            // sorts to [2, 5], and 5 is removed before 2.
            Collections.sort(positions);
            //remove in order - reverse order.
            for (int i = positions.size() - 1; i >= 0; i--) {
                log.info("Removing " + entry.getKey() + " from Screen");
                entry.getKey().removeFieldScreenLayoutItem(positions.get(i));
            }
        }
    }

    /**
     * Writes the team id onto the issue through TeamCustomFieldService.
     */
    private void updateTeamCFValue(final Integer teamId, final Issue issue) {
        teamCustomFieldService.updateTeamCFValue(issue, teamId);
    }

    /**
     * Matches on the custom field type key rather than the name, so renamed and deprecated fields
     * of the type are still counted.
     */
    private List<CustomField> getAllTeamCustomFields() {
        List<CustomField> customFields = Lists.newArrayList();
        for (CustomField customField : customFieldManager.getCustomFieldObjects()) {
            if ("com.pridedor.tempo-teams:team.customfield".equals(customField.getCustomFieldType().getKey())) {
                customFields.add(customField);
            }
        }
        return customFields;
    }
}
