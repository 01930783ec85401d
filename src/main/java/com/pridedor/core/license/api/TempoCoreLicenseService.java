package com.pridedor.core.license.api;

/**
 * Whether the host holds a licence for any Tempo product.
 */
public interface TempoCoreLicenseService {
    boolean isAnyTempoProductLicensed();
}
