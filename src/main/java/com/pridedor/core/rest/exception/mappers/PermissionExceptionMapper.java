package com.pridedor.core.rest.exception.mappers;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.pridedor.core.permission.PermissionException;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Answers a PermissionException that reaches the REST layer with the text of its message key and
 * the status of its reason.
 */
public class PermissionExceptionMapper implements ExceptionMapper<PermissionException> {
    private final I18nResources i18n;

    public PermissionExceptionMapper(I18nResources i18n) {
        this.i18n = i18n;
    }

    @Override
    public Response toResponse(PermissionException exception) {
        ErrorCollection.Reason reason = ErrorCollection.Reason.valueOf(exception.getReason().name());
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addErrorMessage(i18n.getText(exception.getMessage()), reason);
        return RestUtil.createErrorResponse(errors, reason);
    }
}
