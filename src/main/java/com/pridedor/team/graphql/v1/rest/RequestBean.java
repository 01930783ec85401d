/*
 * Holds the GraphQL query text that TeamResource.post executes.
 */
package com.pridedor.team.graphql.v1.rest;

import javax.xml.bind.annotation.XmlAttribute;

public class RequestBean {
    @XmlAttribute
    public String query;

    public String getQuery() {
        return query;
    }
}
