// Stand-in for the host (Jira is not available here): the host's limit on text field values.
package com.atlassian.jira.issue.fields;

public class TextFieldCharacterLengthValidator {
    public static final long MAXIMUM_NUMBER_OF_CHARACTERS = 32767;

    public boolean isTextTooLong(String text) {
        return text != null && text.length() > MAXIMUM_NUMBER_OF_CHARACTERS;
    }
}
