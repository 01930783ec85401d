/*
 * Creates a Team Role custom field and then locks it through managed configuration so it cannot be
 * edited. The field's name and description come from i18n keys, and its type and searcher come
 * from the plugin's module keys. It applies in the global context to every issue type. Locking has
 * to follow creation because it needs the created CustomField.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.sal.api.message.Message;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.i18n.I18nResources;

import java.util.Collection;

import org.ofbiz.core.entity.GenericEntityException;

/**
 * Creates a new Team Role Custom Field which will be locked once
 * created.
 */
public class UpgradeTask12AddTeamRoleCustomField extends UpgradeTeams {

    private final CustomFieldManager customFieldManager;
    private final I18nResources i18nResources;
    private final ManagedConfigurationItemService managedConfigurationItemService;

    public UpgradeTask12AddTeamRoleCustomField(ActiveObjects ao,
                                               CustomFieldManager customFieldManager,
                                               I18nResources i18nResources,
                                               ManagedConfigurationItemService managedConfigurationItemService) {
        super(ao);
        this.customFieldManager = customFieldManager;
        this.i18nResources = i18nResources;
        this.managedConfigurationItemService = managedConfigurationItemService;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 12;
    }

    @Override
    public String getShortDescription() {
        return "Add a locked Team Role Custom Field";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Refreshes the manager's custom field state before a new field is added.
        customFieldManager.refresh();
        CustomField teamRoleCF = createTeamRoleCustomField(customFieldManager, i18nResources);
        lockCustomField(managedConfigurationItemService, teamRoleCF);
        return null;
    }

    private CustomField createTeamRoleCustomField(CustomFieldManager cfManager, I18nResources i18n) throws GenericEntityException {
        log.info("Creating new Team Role Custom Field");
        // A failed creation surfaces as GenericEntityException, which propagates out of doUpgrade,
        // so the lock step never runs.
        return cfManager.createCustomField(
            i18n.getText("tempo-teams.role.customfield.name"),
            i18n.getText("tempo-teams.role.customfield.description"),
            cfManager.getCustomFieldType("com.pridedor.tempo-teams:team.role.customfield"),
            cfManager.getCustomFieldSearcher("com.pridedor.tempo-teams:team.role.searcher"),
            Lists.<JiraContextNode>newArrayList(GlobalIssueContext.getInstance()),
            Lists.newArrayList((IssueType) null));
    }

    private void lockCustomField(ManagedConfigurationItemService configService, CustomField cf) {
        log.info("Locking new Team Role Custom Field");
        // The builder starts from the field's current managed item; only the managed flag and
        // access level change before the whole item is saved back.
        ManagedConfigurationItem managedCF = configService.getManagedCustomField(cf);
        configService.updateManagedConfigurationItem(
            managedCF.newBuilder()
                .setManaged(true)
                .setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.LOCKED)
                .build()
        );
    }
}
