/*
 * Serves read-only JSON or XML picker endpoints that turn roles, visible teams, programs, workload
 * schemes and holiday schemes into id/name pairs and filter them by a search string. Each endpoint
 * maps its source into GenericPickerObject values. getObjects then keeps those whose name contains
 * the lowercased query, stops at 15, and wraps each kept value as an ObjectPicker inside a
 * PickerResultsWrapper for serialization. When expand contains "projects", the team endpoint also
 * attaches the scope ids of project-type team links as subIds. Role, team and program responses
 * are marked never to be cached, while the two scheme endpoints set no cache control.
 */
package com.pridedor.team.rest.v2.picker;

import com.atlassian.jira.bc.ServiceOutcome;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.core.holiday.api.HolidayScheme;
import com.pridedor.core.holiday.api.HolidayService;
import com.pridedor.core.rest.api.CacheControl;
import com.pridedor.core.workload.api.WorkloadScheme;
import com.pridedor.core.workload.api.WorkloadService;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.rest.v1.TeamBean;
import com.pridedor.team.rest.v2.TeamLinkBean;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("picker")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
public class ObjectPickerResource {
  private final TeamService teamService;
  private final UserAuthenticationContext authContext;
  private final ProgramService programService;
  private final WorkloadService workloadService;
  private final HolidayService holidayService;
  private final TeamLinkService teamLinkService;
  private final TeamVisibilityService teamVisibilityService;

  @Autowired
  public ObjectPickerResource(final TeamService teamService, final UserAuthenticationContext authContext,
      final ProgramService programService, final WorkloadService workloadService,
      final HolidayService holidayService, final TeamLinkService teamLinkService,
      final TeamVisibilityService teamVisibilityService) {
    this.teamService = teamService;
    this.authContext = authContext;
    this.programService = programService;
    this.workloadService = workloadService;
    this.holidayService = holidayService;
    this.teamLinkService = teamLinkService;
    this.teamVisibilityService = teamVisibilityService;
  }

  @Path("/role")
  @GET
  public Response getRolesResponse(@QueryParam("query") final String query) {
    // Collections2.transform gives a lazy view, so a role is converted only when getObjects
    // reaches it. Roles keep the order the service returns them in.
    final Collection<GenericPickerObject> roles = Collections2.transform(
        teamService.getTeamRoles().getReturnedValue(),
        new Function<TeamRole, GenericPickerObject>() {
          @Override
          public GenericPickerObject apply(final TeamRole role) {
            return new GenericPickerObject(role.getId(), role.getName());
          }
        });

    return Response.ok(getObjects(query, roles)).cacheControl(CacheControl.never()).build();
  }

  @Path("/team")
  @GET
  public Response getTeamsResponse(@QueryParam("query") final String query, @QueryParam("expand") final List<String> expand) {
    // The TreeSet orders by Team's natural ordering and keeps only one of any teams that compare
    // equal. The order finally sent still comes from the name sort further down.
    final Collection<Team> teams = Sets.newTreeSet(
        teamVisibilityService.getTeamsUserCanSee(authContext.getAuthenticatedUser())
    );

    final Collection<TeamBean> teamBeans = Lists.newArrayList();
    final Collection<GenericPickerObject> teamObjects = Lists.newArrayList();

    // With "projects" expanded, each team carries its project link scopes as subIds; otherwise
    // only id and name are sent.
    if (expand.contains("projects")) {
      for (final Team team : teams) {
        final ServiceOutcome<Collection<TeamLink>> serviceOutcome = teamLinkService.getLinks(team.getId());
        // A team whose links cannot be loaded is left out of the result entirely, rather than
        // being sent without subIds.
        if (!serviceOutcome.isValid()) continue;

        final Collection<TeamLink> teamLinks = serviceOutcome.getReturnedValue();
        final List<TeamLinkBean> teamLinkBeans = new ArrayList<>();

        for (final TeamLink teamLink : teamLinks) {
          teamLinkBeans.add(new TeamLinkBean(teamLink));
        }

        final TeamBean teamBean = new TeamBean(team, teamLinkBeans);
        teamBeans.add(teamBean);
      }

      // Sorting by name happens before getObjects applies its 15-item cap, so the response holds
      // the first matches in alphabetical order.
      teamObjects.addAll(teamBeans.stream().map(
          team -> new GenericPickerObject(
              team.getId(),
              team.getName(),
              getProjectScopes(team.getTeamLinks())
          )
      ).sorted(Comparator.comparing(GenericPickerObject::getName)).collect(Collectors.toList()));
    } else {
      teamObjects.addAll(teams.stream().map(
          team -> new GenericPickerObject(team.getId(), team.getName())
      ).sorted(Comparator.comparing(GenericPickerObject::getName)).collect(Collectors.toList()));
    }

    return Response.ok(getObjects(query, teamObjects)).cacheControl(CacheControl.never()).build();
  }

  // Keeps only links whose scope type is project and returns their scope values, dropping null
  // entries along the way. The result is a lazy view, which the GenericPickerObject constructor
  // copies into a list.
  private Collection<Long> getProjectScopes(final Collection<TeamLinkBean> links) {
    final Collection<TeamLinkBean> filteredLinks = Collections2.filter(links, new Predicate<TeamLinkBean>() {
      @Override
      public boolean apply(@Nullable TeamLinkBean teamLinkBean) {
        return teamLinkBean != null && TeamLink.Type.project.equals(teamLinkBean.getScopeType());
      }
    });

    return Collections2.transform(filteredLinks, new Function<TeamLinkBean, Long>() {
      @Override
      public Long apply(TeamLinkBean teamLinkBean) {
        return teamLinkBean.getScope();
      }
    });
  }

  @Path("/program")
  @GET
  public Response getProgramsResponse(@QueryParam("query") final String query) {
    final Collection<GenericPickerObject> programs = Collections2.transform(programService.getPrograms().getReturnedValue(),
        new Function<Program, GenericPickerObject>() {
          @Override
          public GenericPickerObject apply(final Program program) {
            return new GenericPickerObject(program.getId(), program.getName());
          }
        });
    return Response.ok(getObjects(query, programs)).cacheControl(CacheControl.never()).build();
  }

  @Path("/workloadScheme")
  @GET
  public Response getWorkloadSchemeResponse(@QueryParam("query") final String query) {
    final Collection<GenericPickerObject> workloadSchemes = Collections2.transform(workloadService.getAllSchemes(),
        new Function<WorkloadScheme, GenericPickerObject>() {
          @Override
          public GenericPickerObject apply(final WorkloadScheme scheme) {
            return new GenericPickerObject(scheme.getId(), scheme.getName());
          }
        });
    // Unlike the role, team and program responses, scheme responses get no cache-control setting
    // from this method.
    return Response.ok(getObjects(query, workloadSchemes)).build();
  }

  @Path("/holidayScheme")
  @GET
  public Response getHolidaySchemeResponse(@QueryParam("query") final String query) {
    final Collection<GenericPickerObject> holidaySchemes = Collections2.transform(holidayService.getHolidaySchemes().getReturnedValue(),
        new Function<HolidayScheme, GenericPickerObject>() {
          @Override
          public GenericPickerObject apply(final HolidayScheme scheme) {
            return new GenericPickerObject(scheme.getId(), scheme.getName());
          }
        });
    return Response.ok(getObjects(query, holidaySchemes)).build();
  }

  // Matching is a case-insensitive substring test, because both the query and each name are
  // lowercased. For example, query "Dev" matches both "DevOps" and "backend dev". A null or blank
  // query matches every object. Results follow the collection's iteration order, so callers must
  // sort beforehand when order matters.
  PickerResultsWrapper getObjects(String query, final Collection<GenericPickerObject> genericPickerObjects) {
    final PickerResultsWrapper results = new PickerResultsWrapper();

    if (query != null) {
      query = query.toLowerCase();
    }
    // Counts down only on a match. With 20 matching names, the loop adds 15, reaches zero and
    // breaks, so the remaining names are never examined.
    int limit = 15; // Hardcoded limit of 15 objects

    for (final GenericPickerObject gpo : genericPickerObjects) {
      if (StringUtils.isBlank(query) || gpo.getName().toLowerCase().contains(query)) {
        results.addObject(new ObjectPicker(gpo));
        --limit;
      }

      if (limit == 0) {
        break;
      }
    }

    return results;
  }

  // Internal id/name holder that each endpoint maps its source objects into before filtering.
  // subIds stays null unless the three-argument constructor is used.
  public class GenericPickerObject {
    private int id;
    private String name;

    private Collection<Long> subIds;

    public GenericPickerObject(int id, String name) {
      this.id = id;
      this.name = name;
    }

    public GenericPickerObject(int id, String name, Collection<Long> subIds) {
      this(id, name);
      // Copies into a new list, so the stored ids are fixed at construction instead of being
      // recomputed from the lazy view on each read.
      this.subIds = Lists.newArrayList(subIds);
    }

    public int getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public Collection<Long> getSubIds() {
      return subIds;
    }

    public boolean hasSubIds() {
      return subIds != null && !subIds.isEmpty();
    }
  }

  // Serialized form of one picker entry. The private no-argument constructor is there for JAXB,
  // which needs one to create instances.
  @XmlRootElement
  public static class ObjectPicker {
    @XmlElement
    private long id;
    @XmlElement
    private String name;
    @XmlElement
    private Collection<Long> subIds;

    private ObjectPicker() {
    }

    public ObjectPicker(GenericPickerObject gpo) {
      this.id = gpo.getId();
      this.name = gpo.getName();
      // An empty subIds collection becomes null, so JAXB leaves the element out instead of writing
      // an empty list.
      this.subIds = gpo.hasSubIds() ? Lists.newArrayList(gpo.getSubIds()) : null;
    }
  }

  // Top-level response body, holding the picked entries in the order they were added.
  @XmlRootElement
  public static class PickerResultsWrapper {
    @XmlElement
    private List<ObjectPicker> objects;

    private PickerResultsWrapper() {
    }

    public PickerResultsWrapper(final List<ObjectPicker> objects) {
      this.objects = objects;
    }

    public void addObject(ObjectPicker object) {
      // The list is created on the first add. When no object matches the query, objects stays null
      // and the response has no objects element.
      if (objects == null) {
        objects = new ArrayList<>();
      }
      objects.add(object);
    }
  }
}
