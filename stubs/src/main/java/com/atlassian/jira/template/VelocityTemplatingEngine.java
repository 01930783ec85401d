// Stand-in for the host's template engine (Jira is not available here): renders the plug-in's
// Velocity templates from the class path, with the host's $textutils for escaping.
package com.atlassian.jira.template;

import com.opensymphony.util.TextUtils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VelocityTemplatingEngine {
    private final VelocityEngine engine = new VelocityEngine();

    public VelocityTemplatingEngine() {
        engine.setProperty("resource.loaders", "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public String render(String location, Map<String, ?> parameters) {
        VelocityContext context = new VelocityContext(new HashMap<>(parameters));
        context.put("textutils", new TextUtils());
        StringWriter out = new StringWriter();
        engine.getTemplate(location, "UTF-8").merge(context, out);
        return out.toString();
    }
}
