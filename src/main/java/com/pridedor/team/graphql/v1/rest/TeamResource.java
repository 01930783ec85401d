/*
 * REST endpoint that accepts a POST body carrying a GraphQL query and builds a GraphQL instance
 * from the factory. It executes the query and returns the execution result as JSON with status
 * 200.
 */
package com.pridedor.team.graphql.v1.rest;

import com.pridedor.team.graphql.v1.GraphQLFactory;

import graphql.ExecutionResult;
import graphql.GraphQL;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/")
@Component
@Produces(MediaType.APPLICATION_JSON)
public class TeamResource {
    private GraphQLFactory graphQLFactory;

    @Autowired
    public TeamResource(GraphQLFactory graphQLFactory) {
        this.graphQLFactory = graphQLFactory;
    }

    @POST
    public Response post(RequestBean requestBody) {
        // A new GraphQL instance is made for each request rather than kept in a field.
        GraphQL graphQL = graphQLFactory.create();
        ExecutionResult executionResult = graphQL.execute(requestBody.query);

        return Response.ok(executionResult).build();
    }
}
