package com.pridedor.core.workload.api;

import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;

/**
 * The workload schemes and which one each user is in; a user never moved is in the default scheme.
 */
public interface WorkloadService {
    Collection<WorkloadScheme> getAllSchemes();

    WorkloadScheme getDefaultScheme();

    /**
     * Null when there is no user.
     */
    WorkloadScheme getUserScheme(TempoUser user);

    /**
     * Only a Tempo administrator may move a user to another scheme; false when the user is not
     * moved (no such scheme or no permission).
     */
    boolean moveMemberToScheme(TempoUser user, int schemeId);
}
