// Stand-in for the host (Jira is not available here): wraps each occurrence of the terms in a text
// (any case) between the prefix and the suffix.
package com.atlassian.jira.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DelimeterInserter {
    private final String prefix;
    private final String suffix;

    public DelimeterInserter(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public String insert(String text, String[] terms) {
        String alternatives = Arrays.stream(terms).filter(t -> t != null && !t.isEmpty()).map(Pattern::quote).collect(Collectors.joining("|"));
        if (text == null || alternatives.isEmpty()) {
            return text;
        }
        return Pattern.compile(alternatives, Pattern.CASE_INSENSITIVE).matcher(text)
                .replaceAll(match -> Matcher.quoteReplacement(prefix + match.group() + suffix));
    }
}
