package com.pridedor.core.conditions;

import com.atlassian.webresource.spi.condition.QueryParams;
import com.atlassian.webresource.spi.condition.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;
import com.pridedor.core.license.api.TempoCoreLicenseService;

import java.util.Map;

/**
 * Shows a web fragment or resource only while the licence service holds a licence for a Tempo
 * product; the answer travels in the URL as "tempo-licensed".
 */
public class IsAnyTempoProductLicensedUrlReadingCondition implements UrlReadingCondition {
    private static final String LICENSED = "tempo-licensed";

    private final TempoCoreLicenseService licenseService;

    public IsAnyTempoProductLicensedUrlReadingCondition(TempoCoreLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        urlBuilder.addToQueryString(LICENSED, String.valueOf(licenseService.isAnyTempoProductLicensed()));
    }

    @Override
    public boolean shouldDisplay(QueryParams params) {
        return Boolean.parseBoolean(params.get(LICENSED));
    }
}
