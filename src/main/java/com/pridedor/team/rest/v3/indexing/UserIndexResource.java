/*
 * Exposes two POST endpoints over the user index. One turns an optional JSON search body into
 * UserIndexSearchParams and returns what UserIndexSearchService finds for them. The other asks
 * UserIndexWriteService to index all users.
 */
package com.pridedor.team.rest.v3.indexing;

import com.pridedor.team.indexing.UserIndexSearchParams;
import com.pridedor.team.indexing.UserIndexSearchService;
import com.pridedor.team.indexing.UserIndexWriteService;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/indexing")
@Produces({ APPLICATION_JSON })
@Consumes({ APPLICATION_JSON })
public class UserIndexResource {
  private final UserIndexSearchService userIndexSearchService;
  private final UserIndexWriteService userIndexWriteService;

  @Autowired
  public UserIndexResource(final UserIndexSearchService userIndexSearchService,
                           final UserIndexWriteService userIndexWriteService) {
    this.userIndexSearchService = userIndexSearchService;
    this.userIndexWriteService = userIndexWriteService;
  }

  @POST
  @Path("/search/users")
  public Response getUsersForSearch(UserIndexSearchBean searchBean) {
    final UserIndexSearchParams searchParams;

    // A request without a body arrives as null and falls back to default-constructed search
    // parameters instead of failing.
    if (searchBean != null) {
      searchParams = searchBean.toUserIndexParams();
    } else {
      searchParams = new UserIndexSearchParams();
    }

    return Response.ok(userIndexSearchService.getUserInfo(searchParams)).build();
  }

  @POST
  @Path("/users")
  public Response indexUsers() {
    // The empty 200 response is built only after indexAll returns.
    userIndexWriteService.indexAll();
    return Response.ok().build();
  }
}
