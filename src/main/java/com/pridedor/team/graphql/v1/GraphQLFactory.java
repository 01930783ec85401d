/*
 * Builds the version-one GraphQL schema for teams. It has one root query field, "team", which
 * takes an Int id, is resolved by the team fetcher, and returns a Team object. Team's nested
 * members, links and program each use their own fetcher, with the fetched team as the source
 * object. Fields with no fetcher are read by graphql-java's default property lookup from the
 * object their parent fetcher returns, so bean property names must match the field names. Each
 * call to create rebuilds the whole type tree.
 */
package com.pridedor.team.graphql.v1;

import static graphql.Scalars.GraphQLInt;
import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;

import com.pridedor.team.graphql.v1.fetchers.TeamFetcher;
import com.pridedor.team.graphql.v1.fetchers.TeamLinksFetcher;
import com.pridedor.team.graphql.v1.fetchers.TeamProgramFetcher;
import com.pridedor.team.graphql.v1.fetchers.TeamUsersFetcher;

import graphql.GraphQL;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GraphQLFactory {
    private final TeamFetcher teamFetcher;
    private final TeamUsersFetcher teamUsersFetcher;
    private final TeamLinksFetcher teamLinksFetcher;
    private final TeamProgramFetcher teamProgramFetcher;

    /**
     * Spring injects the four fetchers, and this factory reuses them in every schema it builds.
     */
    @Autowired
    public GraphQLFactory(TeamFetcher teamFetcher, TeamUsersFetcher teamUsersFetcher, TeamLinksFetcher teamLinksFetcher,
            TeamProgramFetcher teamProgramFetcher) {
        this.teamFetcher = teamFetcher;
        this.teamUsersFetcher = teamUsersFetcher;
        this.teamLinksFetcher = teamLinksFetcher;
        this.teamProgramFetcher = teamProgramFetcher;
    }

    /**
     * Each call produces a new schema and GraphQL engine from the stored fetchers.
     */
    public GraphQL create() {

        GraphQLSchema schema = GraphQLSchema.newSchema()
                .query(createTeamQueryType())
                .build();

        return new GraphQL(schema);
    }

    /**
     * The root type exposes one field, used as in query { team(id: 5) { name } }. The id argument
     * is a nullable Int, so the team fetcher gets whatever the client sends, including nothing.
     */
    private GraphQLObjectType createTeamQueryType() {
        return GraphQLObjectType.newObject()
                .name("QueryType")
                .field(newFieldDefinition()
                        .name("team")
                        .type(createTeamType())
                        .argument(newArgument()
                                .name("id")
                                .type(GraphQLInt))
                        .dataFetcher(teamFetcher))
                .build();
    }

    /**
     * id, name, summary and lead are read from the fetched team object by property access.
     * teamMembers, links and program call their own fetchers, which receive that team as the
     * source.
     */
    private GraphQLObjectType createTeamType() {
        return GraphQLObjectType.newObject()
                .name("Team")
                .field(newFieldDefinition()
                        .name("id")
                        .type(new GraphQLNonNull(GraphQLInt)))
                .field(newFieldDefinition()
                        .name("name")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("summary")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("lead")
                        .type(createUserType()))
                .field(newFieldDefinition()
                        .name("teamMembers")
                        .type(new GraphQLList(createMemberType()))
                        .dataFetcher(teamUsersFetcher))
                .field(newFieldDefinition()
                        .name("links")
                        .type(new GraphQLList(createLinkType()))
                        .dataFetcher(teamLinksFetcher))
                .field(newFieldDefinition()
                        .name("program")
                        .type(createProgramType())
                        .dataFetcher(teamProgramFetcher))
                .build();
    }

    /**
     * Fields line up with MemberBean properties. key, username, displayName and email are
     * non-null, so a null in any of them is a field error under GraphQL rules. joining and leaving
     * hold the bean's LocalDate values, which are sent out as String scalars.
     */
    private GraphQLObjectType createMemberType() {
        return GraphQLObjectType.newObject()
                .name("member")
                .field(newFieldDefinition()
                        .name("key")
                        .type(new GraphQLNonNull(GraphQLString)))
                .field(newFieldDefinition()
                        .name("username")
                        .type(new GraphQLNonNull(GraphQLString)))
                .field(newFieldDefinition()
                        .name("displayName")
                        .type(new GraphQLNonNull(GraphQLString)))
                .field(newFieldDefinition()
                        .name("email")
                        .type(new GraphQLNonNull(GraphQLString)))
                .field(newFieldDefinition()
                        .name("role")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("joining")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("leaving")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("commitment")
                        .type(GraphQLInt))
                .field(newFieldDefinition()
                        .name("membershipId")
                        .type(GraphQLInt))
                .build();
    }

    /**
     * Matches TeamLinkBean: scope is the long scope id and scopeType is the text name of the
     * scope's enum constant.
     */
    private GraphQLObjectType createLinkType() {
        return GraphQLObjectType.newObject()
                .name("Link")
                .field(newFieldDefinition()
                        .name("scope")
                        .type(GraphQLLong))
                .field(newFieldDefinition()
                        .name("scopeType")
                        .type(GraphQLString))
                .build();
    }

    /**
     * Program requires id and name, while manager is an optional User.
     */
    private GraphQLObjectType createProgramType() {
        return GraphQLObjectType.newObject()
                .name("Program")
                .field(newFieldDefinition()
                        .name("id")
                        .type(new GraphQLNonNull(GraphQLInt)))
                .field(newFieldDefinition()
                        .name("name")
                        .type(new GraphQLNonNull(GraphQLString)))
                .field(newFieldDefinition()
                        .name("manager")
                        .type(createUserType()))
                .build();
    }

    /**
     * In User, displayName is the only field that may be null.
     */
    private GraphQLObjectType createUserType() {
        return GraphQLObjectType.newObject()
                .name("User")
                .field(newFieldDefinition()
                        .name("key")
                        .type(new GraphQLNonNull(GraphQLString)))
                .field(newFieldDefinition()
                        .name("username")
                        .type(new GraphQLNonNull(GraphQLString)))
                .field(newFieldDefinition()
                        .name("displayName")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("email")
                        .type(new GraphQLNonNull(GraphQLString)))
                .build();
    }
}
