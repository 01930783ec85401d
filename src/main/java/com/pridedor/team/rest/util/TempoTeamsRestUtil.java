/*
 * Static helpers that turn a Jira error collection or service result into a JAX-RS error response;
 * both overloads forward their arguments unchanged to RestUtil.createErrorResponse, which decides
 * the status and body.
 */
package com.pridedor.team.rest.util;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.pridedor.platform.api.service.RestUtil;

import javax.ws.rs.core.Response;

/**
 * Utility class for creating common REST responses from ServiceResults.
 */
public class TempoTeamsRestUtil
{
    @Deprecated
    public static Response createErrorResponse(ErrorCollection errorCollection, ErrorCollection.Reason defaultResponseCode)
    {
        return RestUtil.createErrorResponse(errorCollection, defaultResponseCode);
    }

    @Deprecated
    public static Response createErrorResponse(ServiceResult serviceResult)
    {
        return RestUtil.createErrorResponse(serviceResult);
    }
}
