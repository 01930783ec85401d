/*
 * Makes the core licence-checking URL reading condition available from this plugin's package by
 * passing the licence service straight to it.
 */
package com.pridedor.team.conditions;

import com.pridedor.core.license.api.TempoCoreLicenseService;

public class IsAnyTempoProductLicensedUrlReadingCondition extends com.pridedor.core.conditions.IsAnyTempoProductLicensedUrlReadingCondition {

  public IsAnyTempoProductLicensedUrlReadingCondition(TempoCoreLicenseService licenseService) {
    super(licenseService);
  }
}
