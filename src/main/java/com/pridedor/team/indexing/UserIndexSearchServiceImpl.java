/*
 * Answers user-index searches. getUserInfo validates the from/to dates, turns the parameters into
 * an IndexQuery through IndexQueryFactory and reads the matching rows from the AO index. It may
 * then append a row for the logged-in user. The rows are merged into one bean per user key, sorted
 * by display name and sliced to the requested page, and only beans on that page get an avatar URL.
 * Invalid dates raise a ServiceException carrying a validation ErrorCollection before the index is
 * read. Rows whose keys look like system users are dropped during the merge, and each user's role
 * names gather in a sorted set.
 */
package com.pridedor.team.indexing;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pridedor.core.view.api.DateUtils;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.ServiceException;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.indexing.ao.AoUserIndexService;
import com.pridedor.team.rest.v3.indexing.PaginatedResult;
import com.pridedor.team.rest.v3.indexing.UserIndexBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserIndexSearchServiceImpl implements UserIndexSearchService {
    /**
     * Field key under which both date errors are reported; the message text comes from
     * I18nResources using the key constants below.
     */
    private static final String DATES = "dates";
    private static final String DATE_FORMAT_ERROR = "tempo-planning-api.validation.invalid.date.format";
    private static final String END_BEFORE_START_ERROR = "tempo-planning-api.start.must.be.before.end";

    private final AoUserIndexService aoUserIndexService;
    private final UserAvatarService userAvatarService;
    private final IndexQueryFactory indexQueryFactory;
    private final UserRepository userRepository;
    private final I18nResources i18nResources;
    private final UserAuthenticationContext userAuthenticationContext;

    @Autowired
    public UserIndexSearchServiceImpl(AoUserIndexService aoUserIndexService, UserAvatarService userAvatarService, IndexQueryFactory indexQueryFactory, UserRepository userRepository, I18nResources i18nResources, UserAuthenticationContext userAuthenticationContext) {
        this.aoUserIndexService = aoUserIndexService;
        this.userAvatarService = userAvatarService;
        this.indexQueryFactory = indexQueryFactory;
        this.userRepository = userRepository;
        this.i18nResources = i18nResources;
        this.userAuthenticationContext = userAuthenticationContext;
    }

    /**
     * Get all user information filtered by accepted params on `indexQueryFactory`.
     * Add own user to the results if none of the params are specifically applied to other users
     * @param searchParams parameters used for filtering results on.
     * @return PaginatedResult including results and pagination details.
     */
    @Override
    public PaginatedResult<UserIndexBean> getUserInfo(UserIndexSearchParams searchParams) {
        // Runs before the query is built, so malformed or reversed dates never reach the index.
        ErrorCollection errorCollection = validateDates(searchParams.getFrom(), searchParams.getTo());
        if (errorCollection.hasAnyErrors()) {
            throw new ServiceException(errorCollection);
        }
        IndexQuery indexQuery = indexQueryFactory.create(searchParams);
        List<UserIndexRow> userIndexRows = searchIndex(indexQuery);
        // Runs before merging, so the added self row goes through the same merge, sort and paging
        // and counts toward the total.
        addSelfToUserIndexRow(indexQuery, userIndexRows);

        return getUserInfoFromRows(userIndexRows, searchParams.getMaxResults(), searchParams.getStartAt());
    }

    @Override
    public List<UserIndexRow> searchIndex(IndexQuery indexQuery) {
        return aoUserIndexService.getRows(indexQuery);
    }

    /**
     * Package-private so it can be called with prepared rows. It merges, sorts, pages and then
     * adds avatars, in that order.
     */
    PaginatedResult<UserIndexBean> getUserInfoFromRows(List<UserIndexRow> result, int maxResults, int startAt) {
        List<UserIndexBean> userRows = getUserIndexBeans(result);
        // Case-sensitive String ordering, so uppercase names sort before lowercase ones. A bean
        // with a null display name would throw NullPointerException here.
        userRows.sort(new Comparator<UserIndexBean>() {
            @Override
            public int compare(UserIndexBean thisUser, UserIndexBean otherUser) {
                return thisUser.getDisplayName().compareTo(otherUser.getDisplayName());
            }
        });
        // Both bounds are clamped to the list size. With 7 beans, startAt 5 and maxResults 5 this
        // is subList(5, 7), giving 2 beans; startAt 10 gives subList(7, 7), an empty page rather
        // than an exception.
        List<UserIndexBean> page = userRows.subList(Math.min(startAt, userRows.size()), Math.min(startAt + maxResults, userRows.size()));
        // Avatar lookups run only for beans on the page, not for every match.
        for (UserIndexBean userIndexBean : page) {
            userIndexBean.setAvatar(userAvatarService.getAvatarUrlNoPermCheck(userRepository.getUserByKeyEvenWhenUnknown(userIndexBean.getKey())));
        }
        // The total is the count of merged beans before paging, not the page size.
        return new PaginatedResult<>(page, maxResults, startAt, userRows.size());
    }

    /**
     * The result holds one bean per user key. The bean is built from the first row seen for that
     * key, and later rows only add role names. A user whose rows carry no role name never gets
     * setRoleNames called.
     */
    private ArrayList<UserIndexBean> getUserIndexBeans(List<UserIndexRow> result) {
        Map<String, Set<String>> roleMap = Maps.newHashMap();
        Map<String, UserIndexBean> beanMap = Maps.newHashMap();

        for(UserIndexRow row : result) {
            String userKey = row.getUserKey();

            // Ignore system related user keys
            if (isSystemUser(userKey)) {
                continue;
            }

            String roleName = row.getRoleName();

            if(!roleMap.containsKey(userKey)) {
                // TreeSet keeps each user's role names sorted and removes duplicates.
                roleMap.put(userKey, Sets.newTreeSet());
            }
            Set<String> userRoles = roleMap.get(userKey);
            if(roleName != null) {
                userRoles.add(roleName);
                roleMap.put(userKey, userRoles);
            }


            UserIndexBean bean;
            if(!beanMap.containsKey(userKey)) {
                bean = new UserIndexBean(row.getUserName(), row.getDisplayName(), userKey, row.isActive(), null);
            } else {
                bean = beanMap.get(userKey);
            }
            if(roleName != null) {
                Set<String> roles = roleMap.get(userKey);
                // The bean gets the same set object as roleMap, so roles added from later rows for
                // this user appear in it too.
                bean.setRoleNames(roles);
            }

            beanMap.put(userKey, bean);
        }

        // HashMap order is unspecified, which is why getUserInfoFromRows sorts afterwards.
        return Lists.newArrayList(beanMap.values());
    }

    /**
     * Check if an index row should be generated for the current authenticated user
     * <p>This row is meant to simply represent a known user in the system with no memberships, in order to display this in the UI.
     * We don't add that user if IndexQuery is filtering by BE userKeys that don't include the user itself, unless there's no filtering by BE specific userKeys or by 'authenticatedUserKey'.
     */
    private void addSelfToUserIndexRow(IndexQuery indexQuery, List<UserIndexRow> userIndexRows){
        TempoUser authenticatedUser = userAuthenticationContext.getAuthenticatedUser();
        // Any one of the three conditions is enough; a null query counts as a search that includes
        // the current user.
        boolean isSearchingForSelf = indexQuery == null || indexQuery.isRestrictedByUser(authenticatedUser)
                || indexQuery.isNotQueryingByUsers();

        if (isSearchingForSelf) {
            // Matched by key, so a user whose own rows already came back is not added twice.
            boolean isMissingSelf = userIndexRows.stream().noneMatch(row -> Objects.equals(row.getUserKey(), authenticatedUser.getKey()) );
            if (isMissingSelf) {
                // The row has no membership doc and so carries no role name; it is not checked by
                // isSystemUser until the merge.
                userIndexRows.add(UserIndexRow.createIndexRow(authenticatedUser, null));
            }
        }
    }

    /**
     * Format is checked first and returns early, so the LocalDate constructor in dateOrDefault
     * only sees parsable or blank strings. A blank bound becomes ABSOLUTE_FIRST_DATE or
     * ABSOLUTE_LAST_DATE, so a one-sided range can still be compared.
     */
    private ErrorCollection validateDates(String from, String to) {
        ErrorCollection errorCollection = areDateFormatsValid(from, to);
        if(errorCollection.hasAnyErrors()) {
            return errorCollection;
        }
        LocalDate fromDate = dateOrDefault(from, UserIndexRow.ABSOLUTE_FIRST_DATE);
        LocalDate toDate = dateOrDefault(to, UserIndexRow.ABSOLUTE_LAST_DATE);
        // Equal dates pass; only an end strictly before the start fails.
        if (toDate.isBefore(fromDate)) {
            errorCollection.addError(DATES, i18nResources.getText(END_BEFORE_START_ERROR));
            errorCollection.addReason(ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return errorCollection;
    }

    private ErrorCollection areDateFormatsValid(String from, String to) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        // Either bad string gives the same single error; it does not say which bound failed.
        if (!isParsableOrBlank(from) || !isParsableOrBlank(to)) {
            errorCollection.addError(DATES, i18nResources.getText(DATE_FORMAT_ERROR));
            errorCollection.addReason(ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return errorCollection;
    }

    private static boolean isParsableOrBlank(String dateString) {
        // StringUtils.isBlank treats null, empty and whitespace-only strings as blank, so an
        // absent bound is accepted.
        return DateUtils.isParsableANSIString(dateString) || StringUtils.isBlank(dateString);
    }

    private static LocalDate dateOrDefault(String date, LocalDate defaultDate) {
        if (StringUtils.isNotBlank(date)) {
            // Joda's String constructor parses an ISO-format date; blank input never reaches it.
            return new LocalDate(date);
        }
        return defaultDate;
    }

    /**
     * Case-insensitive, so SYSADMIN, Addon_x and QM:y are all skipped. A null key would throw
     * NullPointerException at toLowerCase.
     */
    private boolean isSystemUser(String userKey) {
        String lowerCaseUserKey = userKey.toLowerCase();
        return lowerCaseUserKey.equals("sysadmin") ||
                lowerCaseUserKey.startsWith("addon_") ||
                lowerCaseUserKey.startsWith("qm:");
    }
}
