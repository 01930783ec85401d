/*
 * Marks child issues as inheriting the Team custom field from their parent, once for sub-task
 * links and once for epic links. For each pass it resolves the link type id by name and groups
 * IssueLink rows by source (parent) into lists of destinations (children). For every parent that
 * has a Team value, it stores the string "INHERIT" for each child that has none yet. All reads and
 * writes go through the nested OfBizDataManager, using the entity and field names held in the
 * constants. If the Team field cannot be found, nothing is written.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.sal.api.message.Message;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.pridedor.team.api.TeamCustomFieldService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

public class UpgradeTask11UpdateCustomFieldInheritValues extends UpgradeTeams {

    /**
     * Wraps the delegator passed to the constructor; it is the only path this task uses to read
     * and write entity rows.
     */
    private final OfBizDataManager ofBizDataManager;
    private final TeamCustomFieldService teamCustomFieldService;

    /**
     * These strings are passed to the delegator as entity and field names, both in query
     * conditions and in the inserted row.
     */
    static final String COLUMN_CUSTOMFIELD = "customfield";
    static final String COLUMN_DESTINATION = "destination";
    static final String COLUMN_ID = "id";
    static final String COLUMN_ISSUE = "issue";
    static final String COLUMN_LINKNAME = "linkname";
    static final String COLUMN_LINKTYPE = "linktype";
    static final String COLUMN_SOURCE = "source";
    static final String COLUMN_STRINGVALUE = "stringvalue";
    /**
     * Link type names are matched against IssueLinkType.linkname; a name that is not present makes
     * that pass write nothing.
     */
    static final String LINK_TYPE_EPIC = "Epic-Story Link";
    static final String LINK_TYPE_SUB_TASK = "jira_subtask_link";
    static final String TABLE_CUSTOMFIELD_VALUE = "CustomFieldValue";
    static final String TABLE_ISSUELINK = "IssueLink";
    static final String TABLE_ISSUELINK_TYPE = "IssueLinkType";

    public UpgradeTask11UpdateCustomFieldInheritValues(ActiveObjects ao, OfBizDelegator ofBizDelegator, TeamCustomFieldService teamCustomFieldService) {
        super(ao);
        this.ofBizDataManager = new OfBizDataManager(ofBizDelegator);
        this.teamCustomFieldService = teamCustomFieldService;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 11;
    }

    @Override
    public String getShortDescription() {
        return "Save Team customfield value as inherited when issue is subtask or has epic link";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        logNotification();
        ServiceOutcome<CustomField> teamCustomField = teamCustomFieldService.getTeamCf();
        // Proceeds only when the outcome is valid and holds a field; otherwise the log line below
        // is the only effect.
        if (teamCustomField.isValid() && teamCustomField.get() != null) {
            Long teamCustomFieldId = teamCustomField.get().getIdAsLong();
            // Sub-tasks run before epic children. Each pass re-reads existing values from the
            // database, so an issue given a value in the first pass is skipped by the second.
            updateSubTasks(teamCustomFieldId);
            updateIssuesLinkedToEpic(teamCustomFieldId);
        } else {
            log.info("Team customfield not found, nothing to upgrade");
        }
        return null;
    }

    private void updateSubTasks(Long teamCustomFieldId) {
        // Null when the link type is absent or its lookup failed; either way this pass writes
        // nothing and logs no count.
        Long issueLinkTypeId = findIssueLinkTypeId(LINK_TYPE_SUB_TASK);
        if (issueLinkTypeId != null) {
            int totalUpdatedIssues = updateTeamCustomField(teamCustomFieldId, issueLinkTypeId);
            log.info("Updated " + totalUpdatedIssues + " sub tasks inheriting Team from parent");
        }
    }

    private void updateIssuesLinkedToEpic(Long teamCustomFieldId) {
        Long issueLinkTypeId = findIssueLinkTypeId(LINK_TYPE_EPIC);
        if (issueLinkTypeId != null) {
            int totalUpdatedIssues = updateTeamCustomField(teamCustomFieldId, issueLinkTypeId);
            log.info("Updated " + totalUpdatedIssues + " issues inheriting Team from Epic");
        }
    }

    /**
     * Sums the rows written across all parents. Example: with links 10→20, 10→21 and 11→22,
     * suppose issue 10 has a Team row, 20 already has one and 11 has none. Then only 21 gets
     * "INHERIT", and the result is 1.
     */
    private int updateTeamCustomField(Long teamCustomFieldId, Long issueLinkTypeId) {
        int totalUpdatedIssues = 0;
        Map<Long, Collection<Long>> issuesByParent = findIssuesGroupedByParent(issueLinkTypeId);
        for (Map.Entry<Long, Collection<Long>> entry : issuesByParent.entrySet()) {
            // Any non-null stored string counts, including a parent whose own value is "INHERIT";
            // the value is only tested, never copied. The lookup queries the database per parent,
            // so rows written earlier in this loop are visible.
            String parentTeamCFValue = findTeamCustomFieldValue(teamCustomFieldId, entry.getKey());
            if (parentTeamCFValue != null) {
                // The running counter is passed through createValues, so the progress total spans
                // all parents, not just this one.
                totalUpdatedIssues = createValues(teamCustomFieldId, filterIssuesWithoutTeamCFValues(teamCustomFieldId, entry.getValue()), totalUpdatedIssues);
            }
        }
        return totalUpdatedIssues;
    }

    /**
     * Inserts one row per id and returns the incoming total plus the successful inserts. A failed
     * insert is logged with its cause, is neither counted nor retried, and the loop moves on to
     * the next issue.
     */
    private int createValues(Long teamCustomFieldId, Collection<Long> issueIds, int totalUpdatedIssues) {
        for (Long issueId : issueIds) {
            try {
                ofBizDataManager.createInheritedTeamValue(teamCustomFieldId, issueId);
                totalUpdatedIssues++;
                printProgress(totalUpdatedIssues, "Updating Team custom field, issues updated: ");
            } catch (DataAccessException e) {
                log.error("Failed to create team CF inherit value for issue " + issueId, e.getCause());
            }
        }
        return totalUpdatedIssues;
    }

    /**
     * Drops every id that already has any Team row for this field, whatever its value, so existing
     * explicit or inherited values are never overwritten. One IN query covers the whole group, and
     * the remaining ids keep their input order.
     */
    private Collection<Long> filterIssuesWithoutTeamCFValues(Long teamCustomFieldId, Collection<Long> issueIds) {
        Collection<Long> issueIdsWithTeamValue = Lists.newArrayList();
        List<GenericValue> teamCustomFieldValues = findTeamCustomFieldValues(teamCustomFieldId, issueIds);
        for (GenericValue genericValue : teamCustomFieldValues) {
            issueIdsWithTeamValue.add(genericValue.getLong(COLUMN_ISSUE));
        }
        return issueIds.stream()
            .filter(issueId -> !issueIdsWithTeamValue.contains(issueId))
            .collect(Collectors.toList());
    }

    private Map<Long, Collection<Long>> findIssuesGroupedByParent(Long issueLinkTypeId) {
        Multimap<Long, Long> issuesByParent = ArrayListMultimap.create(); // We allow duplicated links
        try {
            List<GenericValue> genericValues = ofBizDataManager.findIssueLink(issueLinkTypeId);
            if (genericValues != null) {
                for (GenericValue genericValue : genericValues) {
                    issuesByParent.put(genericValue.getLong(COLUMN_SOURCE), genericValue.getLong(COLUMN_DESTINATION));
                }
            }
        } catch (DataAccessException e) {
            log.error("Unable to search for issuelinks for link type " + issueLinkTypeId, e.getCause());
        }
        // asMap gives one key per parent, each with a non-empty collection, so the later IN query
        // never receives an empty list. A failed lookup yields an empty map, which the caller
        // counts as zero updates.
        return issuesByParent.asMap();
    }

    private Long findIssueLinkTypeId(String linkName) {
        try {
            // If several link types share the name, the first matching row is used.
            GenericValue genericValue = ofBizDataManager.findIssueLinkType(linkName);
            if (genericValue == null) {
                return null;
            }
            return genericValue.getLong(COLUMN_ID);
        } catch (DataAccessException e) {
            log.error("Unable to search for issuelink types for linkname " + linkName, e.getCause());
            return null;
        }
    }

    /**
     * Queries with a one-element list and returns the stringvalue of the first row found, or null
     * when the issue has no row for the field.
     */
    private String findTeamCustomFieldValue(Long teamCustomFieldId, Long issueId) {
        List<GenericValue> teamCustomFieldValues =
            findTeamCustomFieldValues(teamCustomFieldId, Lists.newArrayList(issueId));
        if (CollectionUtils.isNotEmpty(teamCustomFieldValues)) {
            return teamCustomFieldValues.get(0).getString(COLUMN_STRINGVALUE);
        }
        return null;
    }

    /**
     * A failed query is logged and thrown on, so the task fails rather than take it for no rows.
     */
    private List<GenericValue> findTeamCustomFieldValues(Long teamCustomFieldId, Collection<Long> issueIds) {
        try {
            return ofBizDataManager.findTeamCustomFieldValues(teamCustomFieldId, issueIds);
        } catch (DataAccessException e) {
            log.error("Unable to search for team customfield values for issues [" + StringUtils.join(issueIds, ",") + "]", e.getCause());
            throw e;
        }
    }

    private static class OfBizDataManager {

        private OfBizDelegator ofBizDelegator;

        private OfBizDataManager(OfBizDelegator ofBizDelegator) {
            this.ofBizDelegator = ofBizDelegator;
        }

        /**
         * Builds a CustomFieldValue row with only issue, customfield and stringvalue set. The
         * "INHERIT" string is the marker the task's description calls inherited.
         */
        private void createInheritedTeamValue(Long teamCustomFieldId, Long issueId) throws DataAccessException {
            Map<String, Object> teamCFValue = Maps.newHashMap();
            teamCFValue.put(COLUMN_ISSUE, issueId);
            teamCFValue.put(COLUMN_CUSTOMFIELD, teamCustomFieldId);
            teamCFValue.put(COLUMN_STRINGVALUE, "INHERIT");
            ofBizDelegator.createValue(TABLE_CUSTOMFIELD_VALUE, teamCFValue);
        }

        private GenericValue findIssueLinkType(String linkName) throws DataAccessException {
            List<EntityCondition> entityConditions = Lists.newArrayList();
            entityConditions.add(new EntityExpr(COLUMN_LINKNAME, EntityOperator.EQUALS, linkName));
            List<GenericValue> genericValues = ofBizDelegator.findByAnd(TABLE_ISSUELINK_TYPE, entityConditions);
            if (CollectionUtils.isNotEmpty(genericValues)) {
                return genericValues.get(0);
            }
            return null;
        }

        /**
         * Returns every IssueLink row of the given type without paging, so the whole set is held
         * in memory at once.
         */
        private List<GenericValue> findIssueLink(Long issueLinkTypeId) throws DataAccessException {
            List<EntityCondition> entityConditions = Lists.newArrayList();
            entityConditions.add(new EntityExpr(COLUMN_LINKTYPE, EntityOperator.EQUALS, issueLinkTypeId));
            return ofBizDelegator.findByAnd(TABLE_ISSUELINK, entityConditions);
        }

        /**
         * The two conditions are combined with AND: rows for this field whose issue is among the
         * given ids.
         */
        private List<GenericValue> findTeamCustomFieldValues(Long teamCustomFieldId, Collection<Long> issueIds) throws DataAccessException {
            List<EntityCondition> entityConditions = Lists.newArrayList();
            entityConditions.add(new EntityExpr(COLUMN_CUSTOMFIELD, EntityOperator.EQUALS, teamCustomFieldId));
            entityConditions.add(new EntityExpr(COLUMN_ISSUE, EntityOperator.IN, issueIds));
            return ofBizDelegator.findByAnd(TABLE_CUSTOMFIELD_VALUE, entityConditions);
        }

    }

}
