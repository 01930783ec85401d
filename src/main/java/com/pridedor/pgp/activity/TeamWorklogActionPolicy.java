/*
 * Decides whether the current user may edit or delete a worklog by checking the manage-worklog
 * permission against the worklog's worker and the date it starts. The static factory resolves the
 * user's permissions over team members once and wraps them. Both checks then share that one object
 * and only differ by the action asked about.
 */
package com.pridedor.pgp.activity;

import com.pridedor.core.activity.api.IssueActivity;
import com.pridedor.core.activity.api.IssueActivityActionPolicy;
import com.pridedor.pgp.TeamPermissionResolver;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.pgp.UserMemberPermissions;

import org.joda.time.LocalDate;

public class TeamWorklogActionPolicy implements IssueActivityActionPolicy {
    private final UserMemberPermissions userMemberPermissions;

    public TeamWorklogActionPolicy(UserMemberPermissions userMemberPermissions) {
        this.userMemberPermissions = userMemberPermissions;
    }

    public static TeamWorklogActionPolicy create(String userKey, TeamPermissionResolver teamPermissionResolver) {
        return new TeamWorklogActionPolicy(teamPermissionResolver.getUserPermissionsForMembers(userKey));
    }

    @Override
    public boolean canDelete(IssueActivity activity) {
        return userHasPermissionOnStartDate(activity, TempoPermission.WORKLOG_MANAGE);
    }

    @Override
    public boolean canEdit(IssueActivity activity) {
        return userHasPermissionOnStartDate(activity, TempoPermission.WORKLOG_MANAGE);
    }

    /**
     * Only the calendar date of the activity's date-time is passed on, so any time of day within a
     * date gives the same answer. The worker checked is the activity's assignee key.
     */
    private boolean userHasPermissionOnStartDate(IssueActivity activity, TempoPermission permission) {
        LocalDate date = activity.getDateTime().toLocalDate();
        String workerKey = activity.getAssigneeKey();
        return userMemberPermissions.hasPermissionForUser(workerKey, permission, date);
    }
}
