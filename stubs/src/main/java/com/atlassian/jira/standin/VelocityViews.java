// Stand-in for the host's Velocity rendering (Jira is not available here): templates from the
// class path. In a view, the value of a reference is HTML-escaped unless the reference's name
// ends in "Html", as the host does; link texts (renderText) are rendered as they are.
package com.atlassian.jira.standin;

import com.opensymphony.util.TextUtils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class VelocityViews {
    private static final VelocityEngine ENGINE = engine();
    private static final ReferenceInsertionEventHandler HTML_ESCAPING = (context, reference, value) ->
            value == null || reference.replaceAll("\\W+$", "").endsWith("Html") ? value : TextUtils.htmlEncode(value.toString());

    private VelocityViews() {
    }

    private static VelocityEngine engine() {
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        VelocityEngine engine = new VelocityEngine(properties);
        engine.init();
        return engine;
    }

    public static String render(String location, Map<String, Object> context) {
        return render(location, context, true);
    }

    /** Without the escaping for templates that escape their values themselves ($textutils). */
    public static String render(String location, Map<String, Object> context, boolean escapeHtml) {
        VelocityContext velocityContext = new VelocityContext(new HashMap<>(context));
        if (escapeHtml) {
            EventCartridge events = new EventCartridge();
            events.addReferenceInsertionEventHandler(HTML_ESCAPING);
            events.attachToContext(velocityContext);
        }
        StringWriter out = new StringWriter();
        ENGINE.getTemplate(location.startsWith("/") ? location.substring(1) : location, "UTF-8").merge(velocityContext, out);
        return out.toString();
    }

    public static String renderText(String text, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        ENGINE.evaluate(new VelocityContext(new HashMap<>(context)), out, "text", text);
        return out.toString();
    }
}
