package com.pridedor.core.activity.api;

/**
 * Whether the viewer this policy was made for may change or remove an issue activity.
 */
public interface IssueActivityActionPolicy {
    boolean canEdit(IssueActivity activity);

    boolean canDelete(IssueActivity activity);
}
