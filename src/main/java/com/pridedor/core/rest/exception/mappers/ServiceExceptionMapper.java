package com.pridedor.core.rest.exception.mappers;

import com.atlassian.jira.util.ErrorCollection;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.service.ServiceException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Answers a ServiceException that reaches the REST layer with its errors, the status from their
 * reason.
 */
public class ServiceExceptionMapper implements ExceptionMapper<ServiceException> {
    @Override
    public Response toResponse(ServiceException exception) {
        ErrorCollection errors = exception.getErrorCollection();
        ErrorCollection.Reason reason = errors.getReasons().isEmpty() ? ErrorCollection.Reason.SERVER_ERROR : errors.getReasons().iterator().next();
        return RestUtil.createErrorResponse(errors, reason);
    }
}
