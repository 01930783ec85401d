package com.pridedor.core.rest.exception.mappers;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.service.ServiceException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Answers a ServiceException that reaches the REST layer with its errors, the status from their
 * reason. A message that is a text key is answered with its text.
 */
public class ServiceExceptionMapper implements ExceptionMapper<ServiceException> {
    private final I18nResources i18n = ComponentAccessor.getOSGiComponentInstanceOfType(I18nResources.class);

    @Override
    public Response toResponse(ServiceException exception) {
        ErrorCollection errors = exception.getErrorCollection();
        ErrorCollection.Reason reason = errors.getReasons().isEmpty() ? ErrorCollection.Reason.SERVER_ERROR : errors.getReasons().iterator().next();
        ErrorCollection texts = new SimpleErrorCollection();
        errors.getErrorMessages().forEach(message -> texts.addErrorMessage(i18n.getText(message)));
        errors.getErrors().forEach((field, message) -> texts.addError(field, i18n.getText(message)));
        return RestUtil.createErrorResponse(texts, reason);
    }
}
