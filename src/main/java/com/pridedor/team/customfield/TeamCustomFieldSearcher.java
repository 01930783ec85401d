/*
 * Builds the Team field's search parts in two steps that the host calls in order. The first step
 * stores the module descriptor. The second step, init(CustomField), builds the index value
 * converter, the transformer and the renderer for that field. The transformer and the getter share
 * one converter instance. The renderer reads the stored descriptor, so init(CustomField) must come
 * after init(descriptor), or the renderer gets null. Until init(CustomField) runs, the three
 * getters return null. The statistics mapper is separate: a new one is built on each call, for the
 * field passed to that call.
 */
package com.pridedor.team.customfield;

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
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.TeamManager;
import com.pridedor.team.service.visibility.TeamVisibilityService;

/**
 * Searcher of the Team field: creates, for the field it is set up for, the field's search parts
 * (form value provider, form and JQL transformer, renderer, index value converter) and its
 * statistics mapper.
 */
public class TeamCustomFieldSearcher implements CustomFieldSearcher, CustomFieldStattable {
    /**
     * Held only to be handed to the parts built in init(CustomField); no other method reads them.
     */
    private final JqlOperandResolver operandResolver;
    private final CustomFieldInputHelper customFieldInputHelper;
    private final FieldVisibilityManager fieldVisibilityManager;
    private final UserRepository userRepository;
    private final TeamVisibilityService teamVisibilityService;
    private final TeamManager teamManager;

    /**
     * Set by init(descriptor) and read by init(CustomField) when the renderer is built.
     */
    private CustomFieldSearcherModuleDescriptor descriptor;
    /**
     * Typed as TeamIndexValueConverter because this same object is passed into the transformer, so
     * JQL values and index values are converted the same way.
     */
    private TeamIndexValueConverter indexValueConverter;
    private SearchInputTransformer searchInputTransformer;
    private SearchRenderer searchRenderer;

    public TeamCustomFieldSearcher(JqlOperandResolver operandResolver, CustomFieldInputHelper customFieldInputHelper,
                                   FieldVisibilityManager fieldVisibilityManager, UserRepository userRepository,
                                   TeamVisibilityService teamVisibilityService, TeamManager teamManager) {
        this.operandResolver = operandResolver;
        this.customFieldInputHelper = customFieldInputHelper;
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.userRepository = userRepository;
        this.teamVisibilityService = teamVisibilityService;
        this.teamManager = teamManager;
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
        // The converter is created before the transformer because the transformer takes it.
        // Calling init(CustomField) again replaces all three parts.
        indexValueConverter = new TeamIndexValueConverterImpl(teamManager);
        searchInputTransformer = new TeamCustomFieldTransformer(field.getId(), field, clauseNames, customFieldInputHelper, operandResolver, indexValueConverter);
        // Each init gets a new value provider; the descriptor is whatever the earlier
        // init(descriptor) stored, possibly null.
        searchRenderer = new TeamCustomFieldRenderer(clauseNames, field, descriptor, new TeamCustomFieldValueProvider(), fieldVisibilityManager,
                userRepository, teamVisibilityService);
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
        // Not cached: each call builds a mapper for the field it is given, which need not be the
        // field passed to init.
        return new TeamFieldStatisticsMapper(customField);
    }
}
