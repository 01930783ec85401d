// Stand-in for the host's page builder (Jira is not available here): what a page of the current
// request requires (web resources by complete key, contexts by name); the page's links are the
// download resources of the enabled <web-resource> modules so required whose conditions hold.
package com.atlassian.webresource.api.assembler;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageBuilderService {
    private final PluginAccessor pluginAccessor;
    private final ThreadLocal<WebResourceAssembler> assembler = ThreadLocal.withInitial(WebResourceAssembler::new);

    public PageBuilderService(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public WebResourceAssembler assembler() {
        return assembler.get();
    }

    /**
     * The download paths of what the request's page required, each once; the page starts anew.
     */
    public List<String> drainResourceUrls() {
        WebResourceAssembler required = assembler.get();
        assembler.remove();
        Set<String> urls = new LinkedHashSet<>();
        for (WebResourceModuleDescriptor resource : pluginAccessor.getEnabledModuleDescriptorsByClass(WebResourceModuleDescriptor.class)) {
            boolean wanted = required.resources().keys.contains(resource.getCompleteKey())
                    || resource.getContexts().stream().anyMatch(required.resources().contexts::contains);
            if (wanted && resource.shouldDisplay(Map.of())) {
                resource.getResourceNames().forEach(name -> urls.add("/download/resources/" + resource.getCompleteKey() + "/" + name));
            }
        }
        return new ArrayList<>(urls);
    }

    public static class WebResourceAssembler {
        private final RequiredResources resources = new RequiredResources();

        public RequiredResources resources() {
            return resources;
        }
    }

    public static class RequiredResources {
        private final Set<String> keys = new LinkedHashSet<>();
        private final Set<String> contexts = new LinkedHashSet<>();

        public RequiredResources requireWebResource(String completeKey) {
            keys.add(completeKey);
            return this;
        }

        public RequiredResources requireContext(String context) {
            contexts.add(context);
            return this;
        }
    }
}
