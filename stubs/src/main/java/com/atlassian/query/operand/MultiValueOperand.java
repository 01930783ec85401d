// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.operand;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A list of operands; a list of numbers becomes number operands, displayed like "(1, 2)".
 */
public class MultiValueOperand implements Operand {
    private final List<Operand> values;

    public MultiValueOperand(Collection<? extends Operand> values) {
        this.values = List.copyOf(values);
    }

    public MultiValueOperand(List<Long> values) {
        this.values = values.stream().map(SingleValueOperand::new).collect(Collectors.toList());
    }

    public List<Operand> getValues() {
        return values;
    }

    public String getName() {
        return "MultiValueOperand";
    }

    public String getDisplayString() {
        return values.stream().map(Operand::getDisplayString).collect(Collectors.joining(", ", "(", ")"));
    }
}
