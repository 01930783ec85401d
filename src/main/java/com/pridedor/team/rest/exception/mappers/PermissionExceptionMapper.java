/*
 * Registers the core permission exception mapper as a JAX-RS provider for this module, passing the
 * i18n resources to its constructor.
 */
package com.pridedor.team.rest.exception.mappers;

import com.pridedor.platform.api.i18n.I18nResources;

import javax.ws.rs.ext.Provider;

@Provider
public class PermissionExceptionMapper extends com.pridedor.core.rest.exception.mappers.PermissionExceptionMapper {
    public PermissionExceptionMapper(I18nResources i18n) {
        super(i18n);
    }
}
