// Stand-in for the host's renderers (Jira is not available here): wiki text as plain HTML, its
// characters escaped, blank lines between paragraphs, line breaks kept.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class RendererManager {
    private static final JiraRendererPlugin WIKI = (text, context) -> text == null || text.isBlank() ? ""
            : Arrays.stream(text.trim().split("\\r?\\n\\s*\\r?\\n"))
            .map(paragraph -> "<p>" + TextUtils.htmlEncode(paragraph).replaceAll("\\r?\\n", "<br/>\n") + "</p>")
            .collect(Collectors.joining("\n"));

    public JiraRendererPlugin getRendererForType(String rendererType) {
        if (!"atlassian-wiki-renderer".equals(rendererType)) {
            throw new IllegalArgumentException("No renderer " + rendererType);
        }
        return WIKI;
    }
}
