package com.pridedor.core.validation;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.pridedor.platform.api.service.ServiceException;

/**
 * A request field whose value is not valid; answered as a validation error on that field.
 */
public class FieldValidationException extends ServiceException {
    private FieldValidationException(ErrorCollection errors) {
        super(errors);
    }

    public static FieldValidationException badRequest(String field, String message) {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError(field, message, ErrorCollection.Reason.VALIDATION_FAILED);
        return new FieldValidationException(errors);
    }
}
