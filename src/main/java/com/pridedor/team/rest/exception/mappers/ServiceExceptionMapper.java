/*
 * Exposes the core service exception mapper unchanged as a JAX-RS provider in this package.
 */
package com.pridedor.team.rest.exception.mappers;

import javax.ws.rs.ext.Provider;

@Provider
public class ServiceExceptionMapper extends com.pridedor.core.rest.exception.mappers.ServiceExceptionMapper {
}
