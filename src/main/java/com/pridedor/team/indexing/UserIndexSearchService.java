/*
 * Contract for searching the user index, either as a paginated bean page or as raw rows.
 */
package com.pridedor.team.indexing;

import com.pridedor.team.rest.v3.indexing.PaginatedResult;
import com.pridedor.team.rest.v3.indexing.UserIndexBean;

import java.util.List;

public interface UserIndexSearchService {

    PaginatedResult<UserIndexBean> getUserInfo(UserIndexSearchParams searchParams);

    List<UserIndexRow> searchIndex(IndexQuery indexQuery);
}
