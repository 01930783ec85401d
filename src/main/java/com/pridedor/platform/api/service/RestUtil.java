/*
 * Builds a JAX-RS error response whose status comes from an error reason and whose body is a map
 * of the collection's general messages and its errors by field.
 */
package com.pridedor.platform.api.service;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.ws.rs.core.Response;

/**
 * Turns an error collection into a REST error response: status from the reason, body with the
 * error messages and the errors by field.
 */
public final class RestUtil {
    private RestUtil() {
    }

    public static Response createErrorResponse(ServiceResult result) {
        ErrorCollection errors = result.getErrorCollection();
        // Takes the first reason the set's iterator yields; with no reasons it falls back to
        // VALIDATION_FAILED, which statusOf maps to 400.
        ErrorCollection.Reason reason = errors.getReasons().isEmpty() ? ErrorCollection.Reason.VALIDATION_FAILED : errors.getReasons().iterator().next();
        return createErrorResponse(errors, reason);
    }

    public static Response createErrorResponse(ErrorCollection errors, ErrorCollection.Reason reason) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorMessages", errors.getErrorMessages());
        body.put("errors", errors.getErrors());
        return Response.status(statusOf(reason)).entity(body).build();
    }

    /**
     * VALIDATION_FAILED and any reason not listed fall to 400, while FORBIDDEN, for example, gives
     * 403. A null reason throws NullPointerException from the switch.
     */
    public static int statusOf(ErrorCollection.Reason reason) {
        switch (reason) {
            case NOT_FOUND: return 404;
            case NOT_LOGGED_IN: return 401;
            case FORBIDDEN: return 403;
            case CONFLICT: return 409;
            case SERVER_ERROR: return 500;
            default: return 400;
        }
    }
}
