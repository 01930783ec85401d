// Stand-in for the host's licence store (Jira is not available here): it holds no licence, so
// every licence check is refused.
package com.atlassian.upm.api.license;

import java.util.Optional;

public class PluginLicenseManager {
    public Optional<Object> getLicense() {
        return Optional.empty();
    }
}
