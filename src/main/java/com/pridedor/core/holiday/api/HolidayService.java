package com.pridedor.core.holiday.api;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;

/**
 * The holiday schemes and which one each user is in; a user never moved is in the default scheme.
 */
public interface HolidayService {
    ServiceOutcome<Collection<HolidayScheme>> getHolidaySchemes();

    ServiceOutcome<HolidayScheme> getDefaultScheme();

    ServiceOutcome<HolidayScheme> getUserScheme(TempoUser user);

    /**
     * Only a Tempo administrator may move a user to another scheme.
     */
    ServiceResult moveMemberToScheme(TempoUser user, int schemeId);
}
