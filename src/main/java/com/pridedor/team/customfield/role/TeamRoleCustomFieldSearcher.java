/*
 * Builds the Team Role field's search parts: init(descriptor) stores the descriptor, then
 * init(CustomField) builds the converter, transformer and renderer. The renderer reads the stored
 * descriptor, so the two inits must run in that order. The role service is shared by the
 * converter, the renderer and every statistics mapper. Unlike in the Team searcher, the
 * transformer is not given the converter, which is reachable only through getIndexValueConverter.
 * The getters return null until init(CustomField) has run.
 */
package com.pridedor.team.customfield.role;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldStattable;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.pridedor.team.api.role.TeamRoleService;

/**
 * Searcher of the Team Role field: creates, for the field it is set up for, the field's search parts
 * (form value provider, form and JQL transformer, renderer, index value converter) and its
 * statistics mapper.
 */
public class TeamRoleCustomFieldSearcher implements CustomFieldSearcher, CustomFieldStattable {
    private final JqlOperandResolver operandResolver;
    private final CustomFieldInputHelper customFieldInputHelper;
    private final FieldVisibilityManager fieldVisibilityManager;
    private final TeamRoleService teamRoleService;

    /**
     * Null until init(descriptor); passed into the renderer at init(CustomField).
     */
    private CustomFieldSearcherModuleDescriptor descriptor;
    private IndexValueConverter indexValueConverter;
    private SearchInputTransformer searchInputTransformer;
    private SearchRenderer searchRenderer;

    public TeamRoleCustomFieldSearcher(JqlOperandResolver operandResolver, CustomFieldInputHelper customFieldInputHelper,
                                       FieldVisibilityManager fieldVisibilityManager, TeamRoleService teamRoleService) {
        this.operandResolver = operandResolver;
        this.customFieldInputHelper = customFieldInputHelper;
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.teamRoleService = teamRoleService;
    }

    @Override
    public void init(CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor) {
        this.descriptor = customFieldSearcherModuleDescriptor;
    }

    @Override
    public CustomFieldSearcherModuleDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void init(CustomField field) {
        ClauseNames clauseNames = field.getClauseNames();
        // Built from the role service alone. Nothing else in this class uses it; it is only
        // returned by the getter.
        indexValueConverter = new TeamRoleIndexValueConverter(teamRoleService);
        // Receives no converter, so it works only from the clause names, the input helper and the
        // operand resolver.
        searchInputTransformer = new TeamRoleCustomFieldTransformer(field.getId(), field, clauseNames, customFieldInputHelper, operandResolver);
        searchRenderer = new TeamRoleCustomFieldRenderer(clauseNames, field, descriptor, new TeamRoleCustomFieldValueProvider(), fieldVisibilityManager,
                teamRoleService);
    }

    @Override
    public SearchInputTransformer getSearchInputTransformer() {
        return searchInputTransformer;
    }

    @Override
    public SearchRenderer getSearchRenderer() {
        return searchRenderer;
    }

    @Override
    public IndexValueConverter getIndexValueConverter() {
        return indexValueConverter;
    }

    @Override
    public StatisticsMapper getStatisticsMapper(CustomField customField) {
        // A new mapper per call for the field given, backed by the same role service as the
        // renderer.
        return new TeamRoleFieldStatisticsMapper(customField, teamRoleService);
    }
}
